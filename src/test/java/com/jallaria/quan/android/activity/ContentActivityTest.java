/*
 * Robolectric tests that drive the post detail screen, ContentActivity, against the test server
 * from TestSupport. They cover commenting, replying, deleting, collecting, reporting, paging
 * comments and closing on a missing post. setUp resets the server before each test, so every test
 * starts from the same Store, which the tests both extend to set up cases and read to check what
 * the app sent. The static helpers comment, send, text, pullUp and confirm work on any
 * BaseActivity with the same view ids. MediaActivityTest reuses them, so changing their ids or
 * waits affects both suites.
 */
package com.jallaria.quan.android.activity;

import static com.jallaria.quan.android.fragment.CommunityTab.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.CommunityTab;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * The Robolectric application context, used for logging in and building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in setUp after the reset, so it always refers to the current test's store.
     */
    private Store store;

    @Before
    public void setUp() {
        // The reset must come before store() is read. Otherwise comments and reports left by an
        // earlier test would shift absolute checks such as the store size of 6 and reports.get(0).
        TestSupport.server().reset();
        store = TestSupport.server().store();
    }

    /** The comment view (a child of layout) showing text, or null. */
    static View comment(ViewGroup layout, String text) {
        // Only direct children of layout are scanned, so a matching view nested deeper is not
        // found. The first child whose R.id.content shows the text is returned, or null when none
        // match or the layout is empty.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (textView(layout.getChildAt(i), R.id.content, text) != null) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    /** Types text and taps send; waits for it on top of the ordinary comments. */
    static void send(BaseActivity screen, String text, String shown) throws Exception {
        ((EditText) screen.findViewById(R.id.edit)).setText(text);
        // Sending is asynchronous, so the method returns only once the wait holds. The wait
        // requires the sent comment to be the first child, which also checks that a new comment is
        // placed on top.
        screen.findViewById(R.id.send).performClick();
        ViewGroup normal = (ViewGroup) screen.findViewById(R.id.normal_layout);
        // shown can differ from text because a reply may be displayed with a prefix naming the
        // replied-to user, while the typed text is the bare reply.
        TestSupport.waitFor(() -> normal.getChildCount() > 0 && comment(normal, shown) == normal.getChildAt(0));
    }

    static String text(BaseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Scrolls the post to its end and drags up there, as a user asks for more comments. */
    static void pullUp(BaseActivity screen) {
        // Scrolling to Integer.MAX_VALUE lets the view clamp at its bottom, so the refresher sees
        // the content at its end and treats the drag as a request for more.
        screen.findViewById(R.id.swipe_target).scrollTo(0, Integer.MAX_VALUE);
        View refresher = screen.findViewById(R.id.refresher);
        long t = SystemClock.uptimeMillis();
        // The gesture runs from y=400 up to y=10, a 390-pixel upward drag, with the same timestamp
        // t on all three events.
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Clicks the positive button of the most recent dialog, so it must follow the action that
     * opens the confirmation. It assumes that dialog is an AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opened from the anonymous list, the post takes a comment, a reply and deletes its own comment. */
    @Test
    public void commentsReplyAndDelete() throws Exception {
        // Logging in first means the sent comment carries this user's aid, which is checked after
        // the send.
        UserProfile me = TestSupport.login(context, "13800000015");
        Store.Post post = Store.newestFirst(store.posts).get(0);
        // A comment by another user is seeded before the screen opens. This gives the thread one
        // comment to show and someone to reply to.
        Store.Comment other = new Store.Comment();
        other.id = store.nextId("comment", 1);
        other.tid = post.id;
        other.uid = "10002";
        other.aid = "50002";
        other.nickname = "路过的云";
        other.content = "同感";
        store.add(store.comments, other);

        // The post is opened by clicking its row in the anonymous list, and the activity is built
        // from the intent the tab started, so the extras the list sets are covered too.
        CommunityTab tab = new CommunityTab();
        CommunityTab.row(tab.list(CommunityTab.ANON), R.id.content, post.content).performClick();
        Intent intent = shadowOf(tab.main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        ViewGroup normal = (ViewGroup) content.findViewById(R.id.normal_layout);
        // The seeded comment appearing shows that both the post and its comments have loaded.
        TestSupport.waitFor(() -> comment(normal, "同感") != null);
        assertEquals(post.content, text(content, R.id.content));
        // A count of 1 means the seeded comment is the only one on this post before the test sends
        // anything.
        assertEquals("1", text(content, R.id.comment_count));

        send(content, "我也来说一句", "我也来说一句");
        assertEquals("2", text(content, R.id.comment_count));
        // newestFirst(...).get(0) is the comment just sent, so its aid must be the logged-in
        // user's.
        assertEquals(me.getAid(), Store.newestFirst(store.comments).get(0).aid);

        ((EditText) content.findViewById(R.id.edit)).setText("");
        content.findViewById(R.id.send).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

        // Tapping another user's comment starts a reply. The hint names that user's nickname, and
        // the sent reply is shown with the same prefix.
        comment(normal, "同感").performClick();
        assertEquals("回复路过的云：", ((EditText) content.findViewById(R.id.edit)).getHint().toString());
        send(content, "是的", "回复路过的云：是的");
        // The stored reply records the replied-to nickname in replyname.
        assertEquals("路过的云", Store.newestFirst(store.comments).get(0).replyname);
        assertEquals("3", text(content, R.id.comment_count));

        // Tapping one's own comment opens a confirmation to delete it, instead of starting a
        // reply.
        comment(normal, "我也来说一句").performClick();
        confirm();
        // Both conditions are needed. The deleted comment must be gone while the other is still
        // shown, so an emptied list does not pass.
        TestSupport.waitFor(() -> comment(normal, "我也来说一句") == null && comment(normal, "同感") != null);
        // The count goes 1, 2 and 3 with the sends, then back to 2 after the delete.
        assertEquals("2", text(content, R.id.comment_count));
        // This is an absolute count over the whole store, so it depends on how many comments the
        // reset seeds.
        assertEquals(6, store.comments.size());
    }

    /** The menu collects the post, which then shows in the collection, and reports it. */
    @Test
    public void collectsAndReports() throws Exception {
        TestSupport.login(context, "13800000016");
        Store.Post post = Store.newestFirst(store.posts).get(0);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent(context, ContentActivity.class).putExtra("id", post.id)).setup().get();
        // all_layout turning visible marks the post as loaded. Menu actions taken before that
        // would run before the post is known.
        TestSupport.waitFor(() -> content.findViewById(R.id.all_layout).getVisibility() == View.VISIBLE);

        // performIdentifierAction runs the menu item's handler as a tap would.
        content.toolbar.getMenu().performIdentifierAction(R.id.collect, 0);
        TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // After collecting, the same menu item switches its title to the un-collect label.
        assertEquals("取消收藏", content.toolbar.getMenu().findItem(R.id.collect).getTitle().toString());
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // The return value is ignored: the lookup serves as the check that the collected post
        // shows in CollectActivity's list.
        CommunityTab.row((RecyclerView) collect.findViewById(R.id.swipe_target), R.id.content, post.content);

        content.toolbar.getMenu().performIdentifierAction(R.id.report, 0);
        // Reporting asks for confirmation before the request is sent.
        confirm();
        TestSupport.waitFor(() -> "举报成功，我们会在24小时内做处理".equals(ShadowToast.getTextOfLatestToast()));
        // Reading the first stored report relies on setUp's reset leaving none from earlier tests.
        assertEquals(post.id, store.reports.get(0).tid);
    }

    /** Pulling up at the end of a long thread brings the next page of comments. */
    @Test
    public void pullLoadsMoreComments() throws Exception {
        Store.Post post = Store.newestFirst(store.posts).get(0);
        // Twenty-five comments exceed one page. The screen first shows 20, and the pull-up loads
        // the remaining 5, which is why the waits read 20 and then 25.
        for (int i = 1; i <= 25; i++) {
            Store.Comment c = new Store.Comment();
            c.id = store.nextId("comment", 1);
            c.tid = post.id;
            c.uid = "10002";
            c.aid = "50002";
            c.nickname = "路过的云";
            c.content = "第" + i + "楼";
            store.add(store.comments, c);
        }
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent(context, ContentActivity.class).putExtra("id", post.id)).setup().get();
        ViewGroup normal = (ViewGroup) content.findViewById(R.id.normal_layout);
        TestSupport.waitFor(() -> normal.getChildCount() == 20);

        pullUp(content);
        TestSupport.waitFor(() -> normal.getChildCount() == 25);
        // 第1楼 was inserted first, so it is the oldest. Finding it after the pull shows that the
        // later page holds the older comments.
        assertNotNull(comment(normal, "第1楼"));
    }

    /** A post that no longer exists shows the server's message and closes. */
    @Test
    public void missingPostCloses() throws Exception {
        // The id 999 is not in the store. The server answers with an error message, which the
        // screen shows as a toast before finishing.
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent(context, ContentActivity.class).putExtra("id", "999")).setup().get();
        TestSupport.waitFor(content::isFinishing);
        assertEquals("内容不存在或已删除", ShadowToast.getTextOfLatestToast());
    }
}
