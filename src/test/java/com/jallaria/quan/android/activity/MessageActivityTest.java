/*
 * Robolectric tests of the message centre: MessageActivity's stored unread counters,
 * MsgDetailActivity's detail lists, and MessageFragment's pull-to-refresh, all against
 * TestSupport's server. as logs a phone's user in and posts one service call through HttpUtil,
 * failing unless ret is 200. Tests therefore build server state as several users in turn, then log
 * back in as the user under test. Adding a service name to the server's down set makes calls to it
 * fail, and the tests take it out again afterwards. pull sends a downward drag that starts a
 * refresh.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.MessageFragment;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.server.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs the phone's user in and sends one service through the app's HttpUtil, as that user. */
    static JSONObject as(String phone, String... kv) throws Exception {
        // The login stays in effect after the call returns, which is why tests call
        // TestSupport.login again before looking at another user's screens.
        TestSupport.login(RuntimeEnvironment.getApplication(), phone);
        Map<String, String> args = new TreeMap<>();
        // kv holds alternating keys and values, so it must have an even length.
        for (int i = 0; i < kv.length; i += 2) {
            args.put(kv[i], kv[i + 1]);
        }
        JSONObject res = new JSONObject(HttpUtil.httpPost(RuntimeEnvironment.getApplication(), "http://api.example", args));
        // The whole response is used as the assertion message, so a failed call shows what the
        // server answered.
        assertEquals(res.toString(), 200, res.getInt("ret"));
        // Returns the data object, or null when the response has none.
        return res.optJSONObject("data");
    }

    /**
     * The sum of the five stored counters: followers, comments, likes, anonymous comments and
     * anonymous likes.
     */
    private int unread() {
        return MessageActivity.getValue(app, MessageActivity.followerCountKey)
                + MessageActivity.getValue(app, MessageActivity.commentCountKey)
                + MessageActivity.getValue(app, MessageActivity.zanCountKey)
                + MessageActivity.getValue(app, MessageActivity.anonCommentCountKey)
                + MessageActivity.getValue(app, MessageActivity.anonZanCountKey);
    }

    /**
     * Returns a dot's text only while it is visible, and "" when it is hidden, so a hidden dot
     * with old text reads as empty.
     */
    private static String dot(MessageActivity a, int id) {
        TextView dot = (TextView) a.findViewById(id);
        return dot.getVisibility() == View.VISIBLE ? dot.getText().toString() : "";
    }

    /** Messages and their counter: another user's comment, like and follow reach the first user. */
    @Test
    public void anotherUsersActsShowAsMessages() throws Exception {
        String a = "13800261001";
        String b = "13800261002";
        // A posts a media item. B then comments on it, likes it and follows A, three acts that
        // should give A an unread total of 3.
        String mediaId = as(a, "service", "App.Media.Insert", "content", "我的第一条动态").getString("media_id");
        String uidA = TestSupport.server().store().userByPhone(a).uid;
        // B's realname 小白 is the name expected in each message row.
        as(b, "service", "App.User.Upuser", "realname", "小白");
        as(b, "service", "App.Mediacomment.Insert", "media_id", mediaId, "type", "1", "content", "说得好");
        as(b, "service", "App.Mediaapproval.Approval", "media_id", mediaId, "type", "1", "behavior", "1");
        as(b, "service", "App.Fansystems.Focus", "focus_uid", uidA, "behavior", "1");
        // as(b, ...) left B logged in, so A is logged in again before A's screens open.
        TestSupport.login(app, a);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The counters are filled once MainActivity checks with the server.
        TestSupport.waitFor(() -> unread() == 3);

        // a total seen before adds nothing again: one more comment makes 4, not 7
        as(b, "service", "App.Mediacomment.Insert", "media_id", mediaId, "type", "1", "content", "再评一句");
        // Pausing and resuming makes the main screen check again. The comment counter becomes the
        // server's total of 2, replacing the stored 1 rather than adding to it.
        TestSupport.login(app, a);
        main.pause().resume();
        TestSupport.waitFor(() -> MessageActivity.getValue(app, MessageActivity.commentCountKey) == 2);
        assertEquals(4, unread());

        ActivityController<MessageActivity> mc = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity messages = mc.get();
        // The dots show 1 follower, 2 comments and 1 like. dot3 and dot4 stay hidden because
        // nothing anonymous happened.
        assertEquals("1", dot(messages, R.id.dot0));
        assertEquals("2", dot(messages, R.id.dot1));
        assertEquals("1", dot(messages, R.id.dot2));
        assertEquals("", dot(messages, R.id.dot3));
        assertEquals("", dot(messages, R.id.dot4));

        int[] rows = {R.id.my_follower, R.id.my_comment, R.id.my_zan};
        int[] dots = {R.id.dot0, R.id.dot1, R.id.dot2};
        String[] expected = {"小白", "再评一句", "赞了你的动态"};
        // For each row, the tap starts MsgDetailActivity with "type" equal to the loop index, and
        // the row's dot clears after the screen resumes. The detail list then shows B's act first.
        for (int type = 0; type < 3; type++) {
            messages.findViewById(rows[type]).performClick();
            Intent next = shadowOf(messages).getNextStartedActivity();
            assertEquals(type, next.getIntExtra("type", -1));
            // The pause and resume let the screen redraw its dots after the tap cleared that
            // counter.
            mc.pause().resume();
            assertEquals("", dot(messages, dots[type]));

            MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, next).setup().get();
            RecyclerView list = (RecyclerView) detail.findViewById(R.id.swipe_target);
            TestSupport.waitFor(() -> TestSupport.hasRows(list));
            View row = list.getChildAt(0);
            assertEquals("小白", ((TextView) row.findViewById(R.id.nick)).getText().toString());
            // For a follow, type 0, the expected text is the name in the nick field. For comments
            // and likes it is the content field.
            TextView text = (TextView) row.findViewById(type == 0 ? R.id.nick : R.id.content);
            assertEquals(expected[type], text.getText().toString());
        }
        // Opening each of the three rows cleared their counters, and the anonymous ones were never
        // set, so the total is 0.
        assertEquals(0, unread());
    }

    /** A pull on an empty list ends, a later pull shows the like that came since, a failed pull says so and ends. */
    @Test
    public void pullOnEmptyListEndsAndALaterPullShowsNewRows() throws Exception {
        String a = "13800271001";
        String mediaId = as(a, "service", "App.Media.Insert", "content", "还没人赞的动态").getString("media_id");
        // Type 2 is the like list, matching the row order used above.
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class,
                new Intent(app, MsgDetailActivity.class).putExtra("type", 2)).setup().get();
        View noData = detail.findViewById(R.id.no_data);
        TestSupport.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        View refresher = detail.findViewById(R.id.refresher);
        // The refresher's first child is its header. The header going GONE marks the end of a
        // refresh.
        View header = ((ViewGroup) refresher).getChildAt(0);
        pull(refresher);
        // A pull on an empty list must still end, even though no rows come back.
        TestSupport.waitFor(() -> header.getVisibility() == View.GONE);

        // Another user likes A's media, then A is logged in again so the next pull asks for A's
        // likes.
        as("13800271002", "service", "App.Mediaapproval.Approval", "media_id", mediaId, "type", "1", "behavior", "1");
        TestSupport.login(app, a);
        pull(refresher);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.swipe_target);
        TestSupport.waitFor(() -> TestSupport.hasRows(list));
        assertEquals(View.GONE, noData.getVisibility());

        // Failing the like service makes the next pull fail. The finally block clears the down set
        // even if the wait fails, since this class never resets the server.
        TestSupport.server().down.add("App.Mediaapproval.Meapproval");
        try {
            pull(refresher);
            TestSupport.waitFor(() -> ((ViewGroup) refresher).getChildAt(0).getVisibility() == View.GONE
                    && app.getString(R.string.network_err).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestSupport.server().down.clear();
        }
    }

    /** After a pull, the row that showed a comment's picture shows none of it for a newer comment whose picture fails. */
    @Test
    public void rowBoundToAnotherCommentDropsTheOldPicture() throws Exception {
        String a = "13800271003";
        // The first media's picture is served under IMG_HOST, while the second points at an upload
        // that does not exist.
        String first = as(a, "service", "App.Media.Insert", "content", "有图的动态",
                "img", ApiServer.IMG_HOST + "/png/message-first.png").getString("media_id");
        String second = as(a, "service", "App.Media.Insert", "content", "图已不在的动态",
                "img", ApiServer.IMG_HOST + "/upload/no-such-picture.png").getString("media_id");
        as("13800271004", "service", "App.Mediacomment.Insert", "media_id", first, "type", "1", "content", "第一条评论");
        TestSupport.login(app, a);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class,
                new Intent(app, MsgDetailActivity.class).putExtra("type", 1)).setup().get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.swipe_target);
        // The wait requires the first row's picture to have loaded before the newer comment is
        // added.
        TestSupport.waitFor(() -> TestSupport.hasRows(list)
                && ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);

        as("13800271004", "service", "App.Mediacomment.Insert", "media_id", second, "type", "1", "content", "第二条评论");
        TestSupport.login(app, a);
        pull(detail.findViewById(R.id.refresher));
        // More than one child means both comments are bound, with the newer one on top.
        TestSupport.waitFor(() -> list.getChildCount() > 1
                && "第二条评论".equals(((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString()));
        // The top row now shows the comment whose picture fails to load, and it must not keep the
        // picture from the comment it showed before.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable());
    }

    /** The message list fragment: a failed pull ends with the network error; a pull that finds no messages empties the list. */
    @Test
    public void messageListPullEndsOnFailureAndOnAnEmptyAnswer() throws Exception {
        String a = "13800281001";
        String service = "App.Mediaapproval.Meapproval";
        String mediaId = as(a, "service", "App.Media.Insert", "content", "有人赞的动态").getString("media_id");
        as("13800281002", "service", "App.Mediaapproval.Approval", "media_id", mediaId, "type", "1", "behavior", "1");
        TestSupport.login(app, a);
        // The fragment is added to a MessageActivity with only the service argument. commitNow
        // makes its view available immediately.
        MessageActivity host = Robolectric.buildActivity(MessageActivity.class).setup().get();
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString("service", service);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.swipe_target);
        TestSupport.waitFor(() -> TestSupport.hasRows(list));
        // The refresher is the list's direct parent.
        View refresher = (View) list.getParent();
        View header = ((ViewGroup) refresher).getChildAt(0);

        // With the service down, the pull fails: the error toast shows, the header hides and the
        // rows already loaded stay.
        TestSupport.server().down.add(service);
        pull(refresher);
        TestSupport.waitFor(() -> app.getString(R.string.network_err).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, header.getVisibility());
        assertTrue(TestSupport.hasRows(list));

        // the next pull goes out again; for a user with no likes it empties the list and ends
        TestSupport.server().down.remove(service);
        // A user with no likes makes the next pull succeed with no rows, which empties the list
        // and still ends the refresh.
        TestSupport.login(app, "13800281003");
        pull(refresher);
        TestSupport.waitFor(() -> !TestSupport.hasRows(list));
        assertEquals(View.GONE, header.getVisibility());
    }

    /** A pull down on the refresh container, far enough to refresh. */
    public static void pull(View view) {
        // The drag runs from y=10 down to y=1000, 990 pixels, with one timestamp on all three
        // events.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
    }
}
