/*
 * Robolectric tests of MediaActivity, the circle post screen, against the reset test server. They
 * cover liking, commenting, replying, deleting, collecting, reporting, the collected state,
 * picture size, paging comments, scrolling once after a send and closing on a missing post. The
 * tests reuse ContentActivityTest's static helpers, so both screens must keep the same ids for the
 * comment list, edit box, send button, counters and refresher. They seed Store.Media and
 * Store.MediaComment records directly and read the same store afterwards to check what the app
 * sent.
 */
package com.jallaria.quan.android.activity;

import static com.jallaria.quan.android.activity.ContentActivityTest.comment;
import static com.jallaria.quan.android.activity.ContentActivityTest.confirm;
import static com.jallaria.quan.android.activity.ContentActivityTest.pullUp;
import static com.jallaria.quan.android.activity.ContentActivityTest.send;
import static com.jallaria.quan.android.activity.ContentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.CommunityTab;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void setUp() {
        // The reset comes before the store is read, so every test starts from the same media,
        // comments and reports.
        TestSupport.server().reset();
        store = TestSupport.server().store();
    }

    /** Opened from the circle list, the post takes a like, a comment, a reply and deletes its own comment. */
    @Test
    public void likesCommentsReplyAndDelete() throws Exception {
        UserProfile me = TestSupport.login(context, "13800000017");
        Store.Media media = Store.newestFirst(store.media).get(0);
        // A comment by uid 10002 is seeded on the newest media. No nickname is set here, yet the
        // reply hint below shows a name.
        Store.MediaComment other = new Store.MediaComment();
        other.id = store.nextId("mediacomment", 1);
        other.mediaId = media.id;
        other.uid = "10002";
        other.content = "同感";
        store.add(store.mediaComments, other);

        CommunityTab tab = new CommunityTab();
        // The post is opened through its row in the circle list, and the activity is built from
        // the intent that list started.
        CommunityTab.row(tab.list(CommunityTab.CIRCLE), R.id.content, media.content).performClick();
        Intent intent = shadowOf(tab.main).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        MediaActivity screen = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        ViewGroup normal = (ViewGroup) screen.findViewById(R.id.normal_layout);
        TestSupport.waitFor(() -> comment(normal, "同感") != null);
        assertEquals(media.content, text(screen, R.id.content));
        assertEquals("1", text(screen, R.id.comment_count));

        // Liking is asynchronous. The test waits for the count, then checks that the store records
        // a MEDIA like by this user's uid.
        screen.findViewById(R.id.like_icon).performClick();
        TestSupport.waitFor(() -> text(screen, R.id.like_count).equals("1"));
        assertTrue(store.liked(Store.MEDIA, media.id, me.getUid()));

        send(screen, "我也来说一句", "我也来说一句");
        assertEquals("2", text(screen, R.id.comment_count));
        // A top-level comment stores the post author's uid in bid. The reply below stores the
        // replied-to comment's id there instead.
        assertEquals(media.uid, Store.newestFirst(store.mediaComments).get(0).bid);

        ((EditText) screen.findViewById(R.id.edit)).setText(" ");
        screen.findViewById(R.id.send).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

        comment(normal, "同感").performClick();
        assertEquals("回复小鱼爱存币：", ((EditText) screen.findViewById(R.id.edit)).getHint().toString());
        // Unlike ContentActivity, the reply is shown as the bare text, so send waits for 是的
        // itself.
        send(screen, "是的", "是的");
        assertEquals(other.id, Store.newestFirst(store.mediaComments).get(0).bid);

        comment(normal, "我也来说一句").performClick();
        confirm();
        // The wait requires the reply to remain after the delete, so an emptied list does not
        // pass.
        TestSupport.waitFor(() -> comment(normal, "我也来说一句") == null && comment(normal, "是的") != null);
        // The count goes 1, 2, 3 across the seed, the send and the reply, then back to 2 after the
        // delete.
        assertEquals("2", text(screen, R.id.comment_count));
    }

    /** The menu collects the post, which then shows in the collection, and reports it. */
    @Test
    public void collectsAndReports() throws Exception {
        TestSupport.login(context, "13800000018");
        Store.Media media = Store.newestFirst(store.media).get(0);
        // MediaActivity is given both id and type extras, while ContentActivity takes only id.
        MediaActivity screen = Robolectric.buildActivity(MediaActivity.class, new Intent(context, MediaActivity.class)
                .putExtra("id", media.id).putExtra("type", media.type)).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.all_layout).getVisibility() == View.VISIBLE);

        screen.toolbar.getMenu().performIdentifierAction(R.id.collect, 0);
        TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
        CommunityTab.row((RecyclerView) collect.findViewById(R.id.swipe_target), R.id.content, media.content);

        screen.toolbar.getMenu().performIdentifierAction(R.id.report, 0);
        confirm();
        TestSupport.waitFor(() -> "举报成功，我们会在24小时内做处理".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(media.id, store.reports.get(0).tid);
    }

    /** A post I collected offers to un-collect it. */
    @Test
    public void collectedPostOffersUncollect() throws Exception {
        Store.Media media = Store.newestFirst(store.media).get(0);
        // The media is collected on the server through App.Listed.Listed with behavior 1. as
        // leaves that phone's user logged in, so the screen opened next belongs to the user who
        // collected it.
        MessageActivityTest.as("13800000019", "service", "App.Listed.Listed", "tid", media.id, "type", "1", "behavior", "1");
        MediaActivity screen = Robolectric.buildActivity(MediaActivity.class, new Intent(context, MediaActivity.class)
                .putExtra("id", media.id).putExtra("type", media.type)).setup().get();
        // The wait also requires the menu to be filled, because the title check needs the collect
        // item.
        TestSupport.waitFor(() -> screen.findViewById(R.id.all_layout).getVisibility() == View.VISIBLE
                && screen.toolbar.getMenu().size() > 0);
        assertEquals("取消收藏", screen.toolbar.getMenu().findItem(R.id.collect).getTitle().toString());
    }

    /**
     * Opens the screen with the media's id and type, and returns once all_layout is visible,
     * meaning the post has loaded.
     */
    private MediaActivity open(Store.Media media) {
        MediaActivity screen = Robolectric.buildActivity(MediaActivity.class, new Intent(context, MediaActivity.class)
                .putExtra("id", media.id).putExtra("type", media.type)).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.all_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** A single tall narrow picture shows whole; pulling up at the end brings the next page of comments. */
    @Test
    public void tallPictureAndMoreComments() throws Exception {
        Store.Media media = Store.newestFirst(store.media).get(0);
        // The picture is made tall and narrow. The height of 100 checked below shows the bitmap
        // keeps its full height.
        media.img = TestSupport.picture("tall.png", 20, 100);
        for (int i = 1; i <= 25; i++) {
            Store.MediaComment c = new Store.MediaComment();
            c.id = store.nextId("mediacomment", 1);
            c.mediaId = media.id;
            c.uid = "10002";
            c.content = "第" + i + "楼";
            store.add(store.mediaComments, c);
        }
        MediaActivity screen = open(media);
        // The single picture is the first child of image_layout.
        ImageView picture = (ImageView) ((ViewGroup) screen.findViewById(R.id.image_layout)).getChildAt(0);
        TestSupport.waitFor(() -> picture.getDrawable() != null);
        assertEquals(100, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());

        ViewGroup normal = (ViewGroup) screen.findViewById(R.id.normal_layout);
        // This is the same 20-then-25 paging as in ContentActivityTest.
        TestSupport.waitFor(() -> normal.getChildCount() == 20);
        pullUp(screen);
        TestSupport.waitFor(() -> normal.getChildCount() == 25);
        assertNotNull(comment(normal, "第1楼"));
    }

    /** A sent comment scrolls the list into view once; later layouts leave the reader's scroll alone. */
    @Test
    public void sentCommentScrollsOnce() throws Exception {
        TestSupport.login(context, "13800000027");
        Store.Media media = Store.newestFirst(store.media).get(0);
        StringBuilder text = new StringBuilder();
        // Sixty lines make the post tall enough that the comments sit below the visible area,
        // giving the scroll view room to move.
        for (int i = 1; i <= 60; i++) {
            text.append("第").append(i).append("行\n");
        }
        media.content = text.toString();
        MediaActivity screen = open(media);
        View scroll = screen.findViewById(R.id.swipe_target);

        send(screen, "我也来说一句", "我也来说一句");
        // Idling the main looper for a second lets posted scroll work run before the frame is
        // computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll(); // the frame that ends a smooth scroll
        // After the send, the view has scrolled away from the top.
        assertTrue(scroll.getScrollY() > 0);

        // The scroll is reset to the top and a new layout is requested. If the scroll after a send
        // stayed armed, this layout would scroll again, so a scrollY of 0 shows it happens only
        // once.
        scroll.scrollTo(0, 0);
        scroll.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll();
        assertEquals(0, scroll.getScrollY());
    }

    /** A post that no longer exists shows the server's message and closes. */
    @Test
    public void missingPostCloses() throws Exception {
        // The id 999 is unknown to the store. Type 1 is given because the screen is opened with a
        // type.
        MediaActivity screen = Robolectric.buildActivity(MediaActivity.class, new Intent(context, MediaActivity.class)
                .putExtra("id", "999").putExtra("type", "1")).setup().get();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("内容不存在或已删除", ShadowToast.getTextOfLatestToast());
    }
}
