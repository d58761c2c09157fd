package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web page viewer and its share menu. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String PAGE = "http://web.quan.example/news/1.html";

    /** Started as a news row starts it. */
    private WebActivity start() {
        TestSupport.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("share", true);
        intent.putExtra("share_title", "交易所上线新的风险提示功能");
        intent.putExtra("share_desc", "多家平台在下单页面增加了波动提醒");
        intent.putExtra("share_link", PAGE);
        intent.putExtra("share_image", "http://img.quan.example/png/news-1.png");
        intent.putExtra("url", PAGE);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** The page loads and its title shows; back goes back in the page history before it closes. */
    @Test
    public void loadsShowsTitleAndGoesBack() {
        WebActivity web = start();
        WebView view = (WebView) web.findViewById(R.id.swipe_target);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());

        // the page reports its title
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "风险提示功能上线");
        assertEquals("风险提示功能上线", ((TextView) web.findViewById(R.id.toolbar_center_title)).getText().toString());

        // a link on the page opens a second page in the same view, which keeps both in its history
        String link = "http://web.quan.example/news/2.html";
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        shadowOf(view).pushEntryToHistory(PAGE);
        shadowOf(view).pushEntryToHistory(link);
        web.onBackPressed();
        assertFalse(web.isFinishing());
        assertEquals(PAGE, view.getUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /** The share menu opens the share dialog; a platform reports success. */
    @Test
    public void shareMenuSharesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebActivity web = start();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) web.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.wx_layout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
