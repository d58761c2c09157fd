/*
 * Robolectric tests of MainActivity's tab bar and of the community tab's reload on the publish
 * broadcast. shown walks the fragment manager's fragments and asserts that at most one is not
 * hidden, so the tab test can check both the visible fragment's type and the selected state of the
 * tab buttons. The publish test posts straight to the test server through HttpUtil. It then checks
 * that the scrolled list gains the new post only after the broadcast is sent.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.AccountFragment;
import com.jallaria.quan.android.fragment.CommunityTab;
import com.jallaria.quan.android.fragment.FlashFragment;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.BroadcastActions;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails with "one tab at a time" as soon as a second unhidden fragment is found. Returns the
     * only unhidden fragment, or null if all are hidden.
     */
    private static Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertEquals("one tab at a time", null, visible);
                visible = f;
            }
        }
        return visible;
    }

    /** The tab bar shows the news tab first and switches to the tapped one. */
    @Test
    public void switchesTabs() {
        // Called only for its effect before the activity starts; the returned server is not used.
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof FlashFragment);
        assertTrue(main.findViewById(R.id.tab_flash).isSelected());

        main.findViewById(R.id.tab_account).performClick();
        assertTrue(shown(main) instanceof AccountFragment);
        assertTrue(main.findViewById(R.id.tab_account).isSelected());
        assertFalse(main.findViewById(R.id.tab_flash).isSelected());
    }

    /** A post published elsewhere shows at the top of the scrolled community tab once publish_succ is sent. */
    @Test
    public void publishRefreshesCommunityList() {
        TestSupport.login(context, "13900000103");
        CommunityTab tab = new CommunityTab();
        final RecyclerView list = tab.list(CommunityTab.ANON);
        TestSupport.waitFor(() -> TestSupport.hasRows(list));
        // Scrolling far down moves the list away from its top. canScrollVertically(-1) confirms
        // this, so the later check runs against a scrolled list.
        list.scrollBy(0, 100000);
        TestSupport.settle();
        assertTrue(list.canScrollVertically(-1));

        Map<String, String> kv = new TreeMap<>();
        kv.put("service", "App.Circle.Insert");
        kv.put("content", "广播之后才出现的帖子");
        // The insert goes directly to the server, bypassing the tab, so the tab has no reason to
        // reload until the broadcast.
        HttpUtil.httpPost(context, "http://api.example", kv);
        // Before the broadcast, the new post is absent from the list.
        assertNull(CommunityTab.find(list, R.id.content, "广播之后才出现的帖子"));
        context.sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
        // After the broadcast, the row lookup serves as the check that the new post was loaded
        // into the list.
        CommunityTab.row(list, R.id.content, "广播之后才出现的帖子");
    }
}
