package com.jallaria.quan.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jallaria.quan.android.network.HttpUtil;

/**
 * The WebView of WebActivity: scripts and DOM storage on, and the app's agent appended to the
 * WebView's own one.
 */
public class CustomWebView extends WebView {

    /**
     * The WebView's own user agent, before the app's agent is appended.
     */
    public static String userAgent;

    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        userAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(userAgent + "|" + HttpUtil.buildUserAgent(context));
    }
}
