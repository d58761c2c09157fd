/*
 * Drives MainActivity under Robolectric against the shared test ApiServer to check the account tab
 * when logged out and logged in, and the screens its entries start. A test first logs in through
 * TestSupport or stays logged out. openTab then builds the activity, clicks the account tab and
 * keeps the AccountFragment's view in tab, which text reads labels from. tap clicks an entry,
 * checks which screen the started intent targets, and builds that screen from the intent. Server
 * work runs in the background, so tests poll with TestSupport.waitFor or settle, or idle the main
 * looper, before asserting.
 */
package com.jallaria.quan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.activity.AuthActivity;
import com.jallaria.quan.android.activity.ChangeActivity;
import com.jallaria.quan.android.activity.ContactActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.MainActivity;
import com.jallaria.quan.android.activity.ProfileActivity;
import com.jallaria.quan.android.activity.SettingActivity;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    /**
     * Store records edited through this server before openTab are what the tab receives when it
     * loads, as loggedInTab relies on.
     */
    private final ApiServer server = TestSupport.server();
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View tab;

    /**
     * Must run before text or tap, since both read tab and main. The loop keeps the last
     * AccountFragment found; if none is found, tab keeps its earlier value.
     */
    private void openTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_account).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) {
                tab = f.getView();
            }
        }
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /** Taps the entry and starts the screen it opened with the intent it sent. */
    private <T extends Activity> T tap(int id, Class<T> screen) {
        tab.findViewById(id).performClick();
        // Robolectric hands out each started intent once, so this checks only what the click just
        // started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building the screen from the received intent carries over the extras the tab put in it;
        // setup takes it through create, start and resume.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Returns the server-side user record, so a test can change what the server will report for
     * this account.
     */
    private Store.User login(String phone) {
        TestSupport.login(context, phone);
        return server.store().userByPhone(phone);
    }

    /** Logged out: placeholders, zero counts, the big-V entry; the header leads to login. */
    @Test
    public void loggedOutTab() {
        openTab();
        assertEquals("未登录/注册", text(R.id.nick));
        assertEquals("0", text(R.id.follow_count));
        assertEquals("0", text(R.id.fans_count));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.bigv).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.status).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.time_text).getVisibility());
        tap(R.id.account_layout, LoginActivity.class);
    }

    /** Logged in: what the server holds now (name, counts, badge by userstatus), the countdown, the market. */
    @Test
    public void loggedInTab() throws Exception {
        // The follow row and the name and status edits are made before openTab and after login, so
        // the asserted name, count of 1 and hidden big-V entry must come from what the server
        // holds when the tab loads.
        Store.User me = login("13800003001");
        Store.Follow follow = new Store.Follow();
        follow.uid = me.uid;
        follow.focusUid = server.store().users.get(0).uid;
        server.store().add(server.store().follows, follow);
        me.realname = "老王";
        me.userstatus = "1";
        openTab();
        // The badge and the market line are filled by separate requests; waiting for both keeps
        // the assertions from reading placeholders.
        TestSupport.waitFor(() -> tab.findViewById(R.id.status).getVisibility() == View.VISIBLE
                && tab.findViewById(R.id.info1).getVisibility() == View.VISIBLE);

        assertEquals("老王", text(R.id.nick));
        assertEquals("1", text(R.id.follow_count));
        assertEquals(View.GONE, tab.findViewById(R.id.bigv).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.time_text).getVisibility());
        // No identity change has happened yet for this account, so the line offers one.
        assertEquals("可以换一次匿名", text(R.id.time_text));
        assertEquals("24h成交量：$782亿 ≈ 5662亿", text(R.id.info1));
        tap(R.id.account_layout, ProfileActivity.class);
    }

    /** A new anonymous identity from the server is stored; the next change waits for the interval. */
    @Test
    public void identityChangeThenBlocked() throws Exception {
        Store.User me = login("13800003002");
        String oldNick = me.nickname;
        openTab();
        // the tab's own profile fetches end first
        TestSupport.settle();
        ChangeActivity change = tap(R.id.change_anon, ChangeActivity.class);
        change.findViewById(R.id.change).performClick();
        // A last change time above zero marks that the change request has completed and been
        // recorded.
        TestSupport.waitFor(() -> ChangeActivity.getLastChangeTime(change) > 0);

        UserProfile profile = new UserStorage(context).loadProfile();
        assertNotEquals(oldNick, profile.getNickname());
        // The server rewrote the user record in place, so the stored profile must now hold the
        // record's new nickname and avatar, unlike the nickname read before.
        assertEquals(me.nickname, profile.getNickname());
        assertEquals(me.avatar, profile.getAvatar());
        assertEquals(me.nickname, ((TextView) change.findViewById(R.id.nick)).getText().toString());
        change.finish();
        // Idling the main looper after finish lets the tab take back focus and redraw its
        // countdown before it is read.
        shadowOf(main.getMainLooper()).idle();

        // The change happened moments earlier, so the countdown reads just under a day.
        assertEquals("距下次换匿名还有23小时59分", text(R.id.time_text));
        tab.findViewById(R.id.change_anon).performClick();
        // While the countdown runs, a tap on the entry starts no screen, so no intent is waiting.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The big-V request reaches the server. */
    @Test
    public void bigVRequest() throws Exception {
        Store.User me = login("13800003003");
        openTab();
        AuthActivity auth = tap(R.id.bigv, AuthActivity.class);
        ((EditText) auth.findViewById(R.id.auth_edit)).setText("区块链媒体作者");
        auth.findViewById(R.id.toolbar_right_title).performClick();
        TestSupport.waitFor(auth::isFinishing);

        // The newest request is taken, since the store can hold requests from other tests.
        Store.AuthRequest request = server.store().authRequests.get(server.store().authRequests.size() - 1);
        assertEquals(me.uid, request.uid);
        assertEquals("区块链媒体作者", request.fields.get("content"));
    }

    /** Log out clears the stored profile, tells the app, and the tab shows the logged-out state. */
    @Test
    public void logout() throws Exception {
        login("13800003004");
        openTab();
        // the tab's own profile fetches end first
        TestSupport.settle();
        SettingActivity setting = tap(R.id.setting, SettingActivity.class);
        // The label joins a fixed prefix and the version_name string resource.
        assertEquals("当前版本" + setting.getString(R.string.version_name),
                ((TextView) setting.findViewById(R.id.version)).getText().toString());
        setting.findViewById(R.id.logout).performClick();

        // Logout finishes the settings screen at once, so no waiting is needed before this check.
        assertTrue(setting.isFinishing());
        assertFalse(new UserStorage(context).loadProfile().isLoggedIn());
        List<Intent> sent = shadowOf(setting.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, since the application may have sent others earlier.
        assertEquals(BroadcastActions.logoutAction, sent.get(sent.size() - 1).getAction());
        // Idling lets the tab handle the logout broadcast before its name label is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("未登录/注册", text(R.id.nick));
    }

    /** The officials from the config; a tap copies the subtitle. */
    @Test
    public void contactCopied() throws Exception {
        // No login is needed; the contact list is filled from the config by a background request,
        // hence the wait for children.
        openTab();
        ContactActivity contact = tap(R.id.group, ContactActivity.class);
        ViewGroup list = (ViewGroup) contact.findViewById(R.id.container);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the first official copies its subtitle to the clipboard and shows a confirming
        // toast.
        assertEquals("quan_kefu", clipboard.getText().toString());
        assertEquals("官方客服已复制到剪切板", ShadowToast.getTextOfLatestToast());
    }
}
