/*
 * Robolectric tests of LoginActivity's SMS-code login against TestSupport's server. A phone number
 * must have 11 digits before any request is made, the code the server recorded for a phone logs
 * that user in and stores the profile, and a wrong code leaves the user logged out. open builds
 * the screen with a number typed in. askCode taps the code button and waits until server.smsCode
 * holds a code for that phone. The server is not reset in this class, so each test uses its own
 * phone number.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The shared test server, read directly for the code it sent and the user it created.
     */
    private final ApiServer server = TestSupport.server();

    private LoginActivity open(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_edit)).setText(phone);
        return login;
    }

    private void askCode(LoginActivity login, String phone) throws Exception {
        login.findViewById(R.id.get_code).performClick();
        // The code request is asynchronous. smsCode stays null until the server has handled it.
        TestSupport.waitFor(() -> server.smsCode(phone) != null);
    }

    /** An empty or 10-digit number is refused on the screen; the server never sees it. */
    @Test
    public void refusesShortPhoneBeforeAnyCall() {
        LoginActivity login = open("");
        login.findViewById(R.id.get_code).performClick();
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());

        // Clearing the shown toasts makes the count below cover only the two taps that follow.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.phone_edit)).setText("1380000001");
        ((EditText) login.findViewById(R.id.code_edit)).setText("123456");
        login.findViewById(R.id.get_code).performClick();
        login.findViewById(R.id.login).performClick();
        // Two toasts, one per tap, both asking for the 11-digit number: the get-code button and
        // the login button each check the number first.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        // No code and no user exist for the short number, so neither request reached the server.
        assertNull(server.smsCode("1380000001"));
        assertNull(server.store().userByPhone("1380000001"));
        assertFalse(login.isFinishing());
    }

    /** The code the server sent logs in as the user the server made for the phone. */
    @Test
    public void rightCodeLogsIn() throws Exception {
        String phone = "13800002001";
        LoginActivity login = open(phone);
        askCode(login, phone);
        ((EditText) login.findViewById(R.id.code_edit)).setText(server.smsCode(phone));
        login.findViewById(R.id.login).performClick();
        TestSupport.waitFor(login::isFinishing);

        // A new UserStorage reads what was persisted, not state held by the activity.
        UserProfile profile = new UserStorage(login).loadProfile();
        Store.User user = server.store().userByPhone(phone);
        assertTrue(profile.isLoggedIn());
        assertEquals(user.uid, profile.getUid());
        assertEquals(user.aid, profile.getAid());
        assertEquals(user.token, profile.getToken());
        assertEquals(user.nickname, profile.getNickname());
        assertEquals(user.realname, profile.getRealName());
        // The activity's RESULT_OK and the login broadcast are what let the caller and other
        // screens react to the login.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(BroadcastActions.loginAction,
                shadowOf(login.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** A wrong code shows the server's message and stays logged out. */
    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        String phone = "13800002002";
        LoginActivity login = open(phone);
        askCode(login, phone);
        // This picks a code that must differ from the real one: 000000, or 111111 when the
        // server's code happens to be 000000.
        String wrong = server.smsCode(phone).equals("000000") ? "111111" : "000000";
        ((EditText) login.findViewById(R.id.code_edit)).setText(wrong);
        login.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // The persisted profile is still logged out and the screen stays open for another try.
        assertFalse(new UserStorage(login).loadProfile().isLoggedIn());
        assertFalse(login.isFinishing());
    }
}
