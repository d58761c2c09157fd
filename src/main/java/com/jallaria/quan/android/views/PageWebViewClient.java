package com.jallaria.quan.android.views;

import android.webkit.WebViewClient;

/**
 * The client of WebActivity's page: links open in the same WebView, so back goes through them.
 */
public class PageWebViewClient extends WebViewClient {
}
