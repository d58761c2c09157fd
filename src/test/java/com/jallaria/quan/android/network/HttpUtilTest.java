/*
 * Exercises HttpUtil.httpPost under Robolectric against the test ApiServer. Two tests post a
 * config request and read back the parameters the server last received: a logged-in user's
 * identity is added, and a logged-out post carries none. A third clears the active network and
 * expects null.
 */
package com.jallaria.quan.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.user.UserProfile;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new map on each call, so keys one test adds never reach another; only the service name is
     * set.
     */
    private static Map<String, String> config() {
        Map<String, String> kv = new TreeMap<>();
        kv.put("service", "App.Config.GetList");
        return kv;
    }

    /** A logged-in user's identity goes with every post, a value the caller set stays, and the gzip answer is read. */
    @Test
    public void postCarriesTheLoggedInIdentity() throws Exception {
        ApiServer server = TestSupport.server();
        // Logging in gives the post an aid, token, avatar and uid to add, and the nickname check
        // below shows that a value the caller set is kept rather than overwritten.
        UserProfile profile = TestSupport.login(context, "13900000101");
        Map<String, String> kv = config();
        kv.put("nickname", "自己填的");
        String result = HttpUtil.httpPost(context, "https://api.service.example", kv);

        assertEquals(200, new JSONObject(result).getInt("ret"));
        Map<String, String> seen = server.lastParams;
        assertEquals(profile.getAid(), seen.get("aid"));
        assertEquals(profile.getToken(), seen.get("token"));
        assertEquals(profile.getAvatar(), seen.get("avatar"));
        assertEquals(profile.getUid(), seen.get("uid"));
        assertEquals("自己填的", seen.get("nickname"));
        // The shared ApiUrls.SECRET goes along with the identity.
        assertEquals(ApiUrls.SECRET, seen.get("secret"));
    }

    @Test
    public void loggedOutPostCarriesNoIdentity() throws Exception {
        ApiServer server = TestSupport.server();
        String result = HttpUtil.httpPost(context, "http://api.example", config());

        assertEquals(200, new JSONObject(result).getInt("ret"));
        // Each identity key, nickname included, must be absent when nobody is logged in.
        for (String key : new String[] {"aid", "token", "nickname", "avatar", "uid"}) {
            assertFalse(key, server.lastParams.containsKey(key));
        }
    }

    @Test
    public void noNetworkGivesNull() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, httpPost returns null without posting.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(HttpUtil.httpPost(context, "http://api.example", config()));
    }
}
