package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.AccountFragment;
import com.jallaria.quan.android.fragment.FlashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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

    /** J5: the tab bar shows the news tab first and switches to the tapped one. */
    @Test
    public void switchesTabs() {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof FlashFragment);
        assertTrue(main.findViewById(R.id.tab_flash).isSelected());

        main.findViewById(R.id.tab_account).performClick();
        assertTrue(shown(main) instanceof AccountFragment);
        assertTrue(main.findViewById(R.id.tab_account).isSelected());
        assertFalse(main.findViewById(R.id.tab_flash).isSelected());
    }

    /** A total seen before adds nothing again; only what is new since is added. */
    @Test
    public void counterAddsOnlyNewMessages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        String key = MessageActivity.commentCountKey;
        MainActivity.addNewMessages(main, key, 3);
        MainActivity.addNewMessages(main, key, 3);
        assertEquals(3, MessageActivity.getValue(main, key));
        MessageActivity.clearValue(main, key);
        MainActivity.addNewMessages(main, key, 5);
        assertEquals(2, MessageActivity.getValue(main, key));
    }
}
