/*
 * Tests the community tab's three pages (following, named posts, anonymous posts) against the test
 * ApiServer's store, using CommunityTab to open MainActivity on that tab, pick a page's
 * RecyclerView by position and wait for rows by a TextView's id and text. setUp resets the server
 * before each test, so seeded users, posts and likes start out the same. Tests log in, add records
 * to the store before building a tab, act on row views, then check both what the list shows and
 * what the store recorded. Background loads are awaited with TestSupport.waitFor or settle, and
 * confirmation dialogs are reached through Robolectric's dialog shadows.
 */
package com.jallaria.quan.android.fragment;

import static com.jallaria.quan.android.activity.MessageActivityTest.pull;
import static com.jallaria.quan.android.fragment.CommunityTab.find;
import static com.jallaria.quan.android.fragment.CommunityTab.row;
import static com.jallaria.quan.android.fragment.CommunityTab.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.PublishActivity;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnonFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read for seeded records and newest-first order, and written to add posts before a tab is
     * built.
     */
    private Store store;

    @Before
    public void setUp() {
        // Resetting here undoes posts, likes and follows left by earlier tests, which the like
        // counts and newest-first picks below depend on.
        TestSupport.server().reset();
        store = TestSupport.server().store();
    }

    /** Waits for the row showing content whose like count reads count. */
    private static View likeRow(RecyclerView list, String content, String count) throws Exception {
        // Waits until the row exists and its like count matches. It then looks the row up again,
        // because a tap can rebind rows and the view seen earlier may no longer show this content.
        TestSupport.waitFor(() -> {
            View row = find(list, R.id.content, content);
            return row != null && text(row, R.id.like_count).equals(count);
        });
        return find(list, R.id.content, content);
    }

    /**
     * Reads which drawable resource the like icon was created from, so tests can compare it with
     * R.drawable ids.
     */
    private static int heart(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.like_icon)).getDrawable()).getCreatedFromResId();
    }

    /** The circle page lists the server's named posts; a like turns the heart and a second tap takes it back. */
    @Test
    public void circlePageLikesAndUnlikes() throws Exception {
        UserProfile me = TestSupport.login(context, "13800000010");
        RecyclerView list = new CommunityTab().list(CommunityTab.CIRCLE);
        Store.Media top = Store.newestFirst(store.media).get(0);
        // Waiting for the second-newest title makes sure the list has loaded before the top row's
        // count is read.
        row(list, R.id.content, Store.newestFirst(store.media).get(1).title);

        View row = likeRow(list, top.content, "0");
        assertEquals(R.drawable.icon_like, heart(row));
        row.findViewById(R.id.like_icon).performClick();
        row = likeRow(list, top.content, "1");
        assertEquals(R.drawable.icon_liked, heart(row));
        // Likes on the named-post page are recorded under Store.MEDIA; those on the anonymous page
        // go under Store.CIRCLE.
        assertTrue(store.liked(Store.MEDIA, top.id, me.getUid()));

        row.findViewById(R.id.like_icon).performClick();
        row = likeRow(list, top.content, "0");
        assertEquals(R.drawable.icon_like, heart(row));
        assertFalse(store.liked(Store.MEDIA, top.id, me.getUid()));
    }

    /** The anonymous page lists the server's posts; a like turns the heart and a second tap takes it back. */
    @Test
    public void anonPageLikesAndUnlikes() throws Exception {
        UserProfile me = TestSupport.login(context, "13800000012");
        RecyclerView list = new CommunityTab().list(CommunityTab.ANON);
        Store.Post top = Store.newestFirst(store.posts).get(0);
        row(list, R.id.content, Store.newestFirst(store.posts).get(1).content);

        View row = likeRow(list, top.content, "0");
        row.findViewById(R.id.like_icon).performClick();
        row = likeRow(list, top.content, "1");
        assertEquals(R.drawable.icon_liked, heart(row));
        assertTrue(store.liked(Store.CIRCLE, top.id, me.getUid()));

        row.findViewById(R.id.like_icon).performClick();
        row = likeRow(list, top.content, "0");
        assertEquals(R.drawable.icon_like, heart(row));
        assertFalse(store.liked(Store.CIRCLE, top.id, me.getUid()));
    }

    /** A single upright picture is held to 200dp high; the small pictures of a grid fill their cells. */
    @Test
    public void circlePagePicturesKeepToTheirSpace() throws Exception {
        // Two 40 by 40 pictures joined by a comma make a grid post; the 300 by 400 picture makes a
        // single upright one.
        Store.Media grid = new Store.Media();
        grid.id = store.nextId("media", 1);
        grid.uid = "10001";
        grid.content = "两张小图";
        grid.img = TestSupport.picture("small-a.png", 40, 40) + "," + TestSupport.picture("small-b.png", 40, 40);
        store.add(store.media, grid);
        Store.Media upright = new Store.Media();
        upright.id = store.nextId("media", 1);
        upright.uid = "10001";
        upright.content = "一张竖着的图";
        upright.img = TestSupport.picture("upright.png", 300, 400);
        store.add(store.media, upright);
        RecyclerView list = new CommunityTab().list(CommunityTab.CIRCLE);
        // Density turns the 200dp limit into pixels; at density 1.5 the single picture may be at
        // most 300px high.
        float density = context.getResources().getDisplayMetrics().density;

        ViewGroup images = (ViewGroup) row(list, R.id.content, upright.content).findViewById(R.id.image_layout);
        ImageView single = (ImageView) images.getChildAt(0);
        // Waits for the picture to arrive and for layout to finish, so the height read is final.
        TestSupport.waitFor(() -> single.getDrawable() != null && !single.isLayoutRequested());
        // The height in pixels is the failure message.
        assertTrue(single.getHeight() + "px", single.getHeight() <= 200 * density);

        // Scrolling lays out the grid post's row so its cells can be read.
        list.scrollToPosition(2);
        images = (ViewGroup) row(list, R.id.content, grid.content).findViewById(R.id.image_layout);
        // The grid's pictures sit inside a nested group, so the first cell is the first child of
        // the first child.
        ImageView cell = (ImageView) ((ViewGroup) images.getChildAt(0)).getChildAt(0);
        TestSupport.waitFor(() -> cell.getDrawable() != null && !cell.isLayoutRequested());
        // Mapping the drawable's bounds through the image matrix gives the size it is drawn at;
        // equal to the cell's size after rounding means it fills the cell, as a 40px picture
        // scaled into a 100px cell draws 100px wide.
        RectF drawn = new RectF(cell.getDrawable().getBounds());
        cell.getImageMatrix().mapRect(drawn);
        assertEquals(cell.getWidth(), Math.round(drawn.width()));
        assertEquals(cell.getHeight(), Math.round(drawn.height()));
    }

    /** Logged out, a like opens LoginActivity and sends nothing. */
    @Test
    public void likeLoggedOutOpensLogin() throws Exception {
        CommunityTab tab = new CommunityTab();
        // The newest item of each page is tapped; the named page takes it from media, the
        // anonymous page from posts.
        for (int page : new int[] {CommunityTab.CIRCLE, CommunityTab.ANON}) {
            String content = page == CommunityTab.CIRCLE ? Store.newestFirst(store.media).get(0).content
                    : Store.newestFirst(store.posts).get(0).content;
            row(tab.list(page), R.id.content, content).findViewById(R.id.like_icon).performClick();
            Intent next = shadowOf(tab.main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        // The like count is checked after both taps, so a like sent while logged out would change
        // it.
        assertEquals(7, store.likes.size());
    }

    /** Following a recommended user brings his posts into the following page; unfollowing removes them. */
    @Test
    public void followingPageFollowsAndUnfollows() throws Exception {
        UserProfile me = TestSupport.login(context, "13800000011");
        RecyclerView list = new CommunityTab().list(CommunityTab.FOLLOW);
        Store.User author = store.userByUid("10001");
        String post = "手续费这几天降下来了，适合整理零散的小额地址。";
        // User 10001 wrote the newest named post, so following him must bring the expected text
        // into the following page.
        assertEquals(author.uid, Store.newestFirst(store.media).get(0).uid);

        // The add button is taken from the same parent as the TextView showing the author's name,
        // so it is his entry that gets followed.
        View header = row(list, R.id.rec_nick, author.realname);
        ((View) CommunityTab.textView(header, R.id.rec_nick, author.realname).getParent())
                .findViewById(R.id.rec_add).performClick();
        View row = row(list, R.id.content, post);
        assertTrue(store.follows(me.getUid(), author.uid));

        row.findViewById(R.id.follow).performClick();
        // Unfollowing asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The post leaves the following page only once the unfollow has gone through.
        TestSupport.waitFor(() -> find(list, R.id.content, post) == null);
        assertFalse(store.follows(me.getUid(), author.uid));
    }

    /** The publish button lets a logged-in user choose a named or an anonymous post. */
    @Test
    public void publishChoosesKind() throws Exception {
        TestSupport.login(context, "13800000013");
        CommunityTab tab = new CommunityTab();
        tab.root.findViewById(R.id.publish).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.left).performClick();
        Intent next = shadowOf(tab.main).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means a false here comes from an extra set to false; the second
        // check uses the opposite default for the same reason.
        assertFalse(next.getBooleanExtra("anon", true));
        // Choosing a kind also closes the dialog.
        assertFalse(dialog.isShowing());

        tab.root.findViewById(R.id.publish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
        assertTrue(shadowOf(tab.main).getNextStartedActivity().getBooleanExtra("anon", false));
    }

    /** Deleting one's own named post and anonymous post removes them from the lists and the server. */
    @Test
    public void deletesOwnPosts() throws Exception {
        // This account wrote the newest named post (checked below) and gets its own anonymous
        // post, added before the tab is built so the first load includes it.
        UserProfile me = TestSupport.login(context, "13900000001");
        Store.Post post = new Store.Post();
        post.id = store.nextId("post", 1);
        post.uid = me.getUid();
        post.aid = me.getAid();
        post.content = "自己的匿名帖";
        store.add(store.posts, post);
        Store.Media media = Store.newestFirst(store.media).get(0);
        assertEquals(me.getUid(), media.uid);
        CommunityTab tab = new CommunityTab();

        RecyclerView circle = tab.list(CommunityTab.CIRCLE);
        row(circle, R.id.content, media.content).findViewById(R.id.delete).performClick();
        confirm();
        TestSupport.waitFor(() -> find(circle, R.id.content, media.content) == null);
        assertNull(store.media(media.id));

        RecyclerView anon = tab.list(CommunityTab.ANON);
        // Taken after the own post was added, this is the second-newest post, written by someone
        // else.
        Store.Post below = Store.newestFirst(store.posts).get(1);
        String other = below.content;
        // Rows of other people's posts hide the delete button.
        assertEquals(View.GONE, row(anon, R.id.content, other).findViewById(R.id.delete).getVisibility());
        row(anon, R.id.content, post.content).findViewById(R.id.delete).performClick();
        confirm();
        TestSupport.waitFor(() -> find(anon, R.id.content, post.content) == null);
        assertNull(store.post(post.id));

        // the row that moved up into its place likes its own post
        row(anon, R.id.content, other).findViewById(R.id.like_icon).performClick();
        // The like must land on the moved row's post id, not on the deleted one.
        TestSupport.waitFor(() -> store.liked(Store.CIRCLE, below.id, me.getUid()));
    }

    /** A pull that fails on any community page shows the network error and ends, so a later pull loads what came since. */
    @Test
    public void failedPullEndsAndALaterPullReloads() throws Exception {
        // For each page in turn, the service it lists from is made to fail, a pull must end with
        // the network error and hide the refresh header, and after the service is back, an item
        // posted meanwhile must appear on the next pull.
        TestSupport.login(context, "13800000015");
        CommunityTab tab = new CommunityTab();
        int[] pages = {CommunityTab.FOLLOW, CommunityTab.CIRCLE, CommunityTab.ANON};
        // The services the following, named and anonymous pages list from, in page order; the
        // server fails any service named in down.
        String[] lists = {"App.Media.FocusList", "App.Media.GetList", "App.Circle.GetList"};
        // Flat key and value pairs for one request per page; the following page's request follows
        // user 10001, whose post is the text expected there, and the others insert new posts.
        String[][] since = {{"service", "App.Fansystems.Focus", "focus_uid", "10001", "behavior", "1"},
                {"service", "App.Media.Insert", "content", "失败之后发的动态"},
                {"service", "App.Circle.Insert", "content", "失败之后发的心情"}};
        String[] shown = {"手续费这几天降下来了，适合整理零散的小额地址。", "失败之后发的动态", "失败之后发的心情"};
        for (int i = 0; i < pages.length; i++) {
            RecyclerView list = tab.list(pages[i]);
            ViewGroup refresher = (ViewGroup) list.getParent();
            // Settling first lets the page's first load finish before its service goes down, so
            // only the pull fails.
            TestSupport.settle();
            TestSupport.server().down.add(lists[i]);
            pull(refresher);
            TestSupport.waitFor(() -> context.getString(R.string.network_err).equals(ShadowToast.getTextOfLatestToast()));
            TestSupport.settle();
            // The refresher's first child is its header; GONE means the failed pull ended. The
            // service name is the failure message.
            assertEquals(lists[i], View.GONE, refresher.getChildAt(0).getVisibility());

            TestSupport.server().down.remove(lists[i]);
            // Pairs are read two at a time into the request parameters.
            Map<String, String> kv = new TreeMap<>();
            for (int k = 0; k < since[i].length; k += 2) {
                kv.put(since[i][k], since[i][k + 1]);
            }
            HttpUtil.httpPost(context, "http://api.example", kv);
            pull(refresher);
            row(list, R.id.content, shown[i]);
            // Clearing toasts keeps the next page's wait from being met by this page's error
            // toast.
            ShadowToast.reset();
        }
    }

    /**
     * Confirms the newest dialog, which the delete buttons open as a support AlertDialog.
     */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
