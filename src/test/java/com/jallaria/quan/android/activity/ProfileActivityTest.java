/*
 * Tests the own profile screen and its nickname and description editors. openProfile logs a phone
 * in and builds ProfileActivity; edit taps a row, takes the activity started for result and builds
 * it; save types text, taps the toolbar's right title, waits for the editor to finish and hands
 * its result back to the profile. The profile and the pending editor request are kept in fields,
 * so openProfile must run before edit, and edit before save.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The own profile and its two editors. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private final ApiServer server = TestSupport.server();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openProfile; null until it runs.
     */
    private ProfileActivity profile;
    /**
     * The for-result request of the last edit; save passes its intent back as the request when it
     * delivers the editor's result.
     */
    private ShadowActivity.IntentForResult editor;

    private Store.User openProfile(String phone) {
        TestSupport.login(context, phone);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Returns the store's record for this phone, whose fields the tests read after saving to
        // see what the server kept.
        return server.store().userByPhone(phone);
    }

    /** Taps the row and starts the editor it asked a result from. */
    private <T extends Activity> T edit(int row, Class<T> screen) {
        profile.findViewById(row).performClick();
        // Taking the next started activity for result uses up that pending request, so each edit
        // must follow its own row tap.
        editor = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(screen.getName(), editor.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, editor.intent).setup().get();
    }

    /** Saves the editor's text, waits for it to close and hands its result back to the profile. */
    private void save(Activity screen, int input, String text) throws Exception {
        ((EditText) screen.findViewById(input)).setText(text);
        screen.findViewById(R.id.toolbar_right_title).performClick();
        TestSupport.waitFor(screen::isFinishing);
        // receiveResult delivers the editor's result code and intent to the profile as if the
        // editor had returned.
        shadowOf(profile).receiveResult(editor.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private String shown(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** A new name is saved on the server, stored, shown and announced. */
    @Test
    public void nicknameSaved() throws Exception {
        Store.User me = openProfile("13800004001");
        save(edit(R.id.nick_layout, SetNickActivity.class), R.id.nick_edit, "链上老王");

        assertEquals("链上老王", me.realname);
        // The new name must also be in the local profile that UserStorage loads.
        assertEquals("链上老王", new UserStorage(context).loadProfile().getRealName());
        assertEquals("链上老王", shown(R.id.nick));
        // get(0) is the first broadcast recorded, so the profile change must be the first
        // broadcast of the test.
        assertEquals(BroadcastActions.profileChangeAction,
                shadowOf(profile.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** A description is saved and shown, and the editor opens with it next time. */
    @Test
    public void descriptionSaved() throws Exception {
        Store.User me = openProfile("13800004002");
        save(edit(R.id.desc_layout, SetDescActivity.class), R.id.desc_edit, "只聊技术");

        assertEquals("只聊技术", me.realsummary);
        assertEquals("只聊技术", shown(R.id.desc));
        // Reopening the editor must show it filled with the saved description.
        SetDescActivity again = edit(R.id.desc_layout, SetDescActivity.class);
        assertEquals("只聊技术", ((EditText) again.findViewById(R.id.desc_edit)).getText().toString());
    }

    /** An empty name is refused on the screen. */
    @Test
    public void emptyNicknameRefused() {
        Store.User me = openProfile("13800004003");
        SetNickActivity nick = edit(R.id.nick_layout, SetNickActivity.class);
        ((EditText) nick.findViewById(R.id.nick_edit)).setText("  ");
        // The name holds only spaces when save is tapped.
        nick.findViewById(R.id.toolbar_right_title).performClick();

        assertEquals(nick.getString(R.string.label_input_name), ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        // The server's record keeps its initial name, so the refused save changed nothing.
        assertEquals("用户4003", me.realname);
    }
}
