/*
 * Robolectric tests of WelcomeActivity, which decides from the stored config whether to show an ad
 * before going on to MainActivity. The test server is set up before each test, and the ad config
 * is written through ConfigStore before the activity is built. Without an ad, a delay is checked
 * by advancing the main looper. A failing ad image goes straight on, and a loaded ad shows a
 * countdown and, when tapped, opens both the ad page and MainActivity. The last test checks that
 * the launch stores the config the server sends.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.util.ConfigStore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * ConfigStore reads and writes the config through this context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test's activity needs the server for its config and ad requests.
        TestSupport.server();
    }

    /** With no stored ad the welcome screen opens MainActivity after 1.5 s and finishes. */
    @Test
    public void opensMainAfterDelay() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // At 1400 ms nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Another 200 ms brings the time to 1600 ms, past the 1.5 s delay, so MainActivity must
        // now be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** A stored ad whose image can't be loaded goes straight on to MainActivity. */
    @Test
    public void adImageFailureOpensMain() throws Exception {
        // A stored ad whose image address the server cannot serve.
        ConfigStore.saveConfigs(context, new JSONObject()
                .put("adweburl", "http://img.quan.example/ad-page")
                .put("adurl", "http://img.quan.example/no-such-ad.png"));
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Finishing is the sign that the failure was handled and MainActivity was started.
        TestSupport.waitFor(() -> welcome.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /** The welcome screen with an ad: the image comes from the server, the countdown runs, a tap opens MainActivity and the ad's page. */
    @Test
    public void adTapOpensMainAndAdPage() throws Exception {
        // The image is served from the test server's image host, so the ad can load.
        ConfigStore.saveConfigs(context, new JSONObject()
                .put("adweburl", "http://web.quan.example/ad")
                .put("adurl", ApiServer.IMG_HOST + "/png/ad.png")
                .put("adtitle", "新功能上线"));
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestSupport.waitFor(() -> welcome.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE);
        // The countdown starts at 5.
        assertEquals("5", ((TextView) welcome.findViewById(R.id.count)).getText().toString());

        welcome.findViewById(R.id.ad).performClick();
        // The ad page is started first, with the ad's link and title as extras, and MainActivity
        // second. The queue is read in that order.
        Intent page = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://web.quan.example/ad", page.getStringExtra("url"));
        assertEquals("新功能上线", page.getStringExtra("share_title"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** The launch stores the config the server sends. */
    @Test
    public void storesServerConfig() throws Exception {
        // Before any launch, no weixinPic value is stored.
        assertFalse(ConfigStore.getConfig(context, "weixinPic").length() > 0);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestSupport.waitFor(() -> ConfigStore.getConfig(context, "weixinPic").length() > 0);
        // The stored officials value starts with "[", so it is kept as a JSON array text.
        assertTrue(ConfigStore.getConfig(context, "officials").startsWith("["));
    }
}
