package com.jallaria.quan.android.activity;

import static com.jallaria.quan.android.activity.MessageActivityTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.CommunityTab;
import com.jallaria.quan.android.server.Store;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    /**
     * The shadow of this application records the broadcast intents that sent() searches.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store behind the test server, which tests read directly through liked, follows and post
     * to check what a click changed.
     */
    private final Store store = TestSupport.server().store();

    /**
     * Finds the list under swipe_target and waits until TestSupport.hasRows reports rows, so
     * callers can read getChildAt(0) right after building the activity.
     */
    private static RecyclerView list(Activity a) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.swipe_target);
        TestSupport.waitFor(() -> TestSupport.hasRows(list));
        return list;
    }

    /**
     * The cast assumes the id names a TextView inside that row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id that the follow button's image was created from, read
     * through the Robolectric drawable shadow, so tests can compare it with R.drawable.follow,
     * unfollow or eachother.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.follow_button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the positive button of the most recently shown dialog. The platform AlertDialog is
     * checked first, and any other dialog is cast to the support-library AlertDialog.
     */
    private static void confirm() {
        DialogInterface dialog = (DialogInterface) ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** Pulls the list down from its top and waits until the pull has ended. */
    static void pull(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.swipe_target);
        // the scroll takes effect at the next layout; it is asked for again until the list is at its top
        TestSupport.waitFor(() -> {
            list.scrollToPosition(0);
            return !list.canScrollVertically(-1);
        });
        // The refresher's first child is taken as the pull header, and the wait below ends when it
        // is GONE.
        ViewGroup refresher = (ViewGroup) a.findViewById(R.id.refresher);
        // The pull gesture is made on the refresher view group itself, not on the list.
        MessageActivityTest.pull(refresher);
        // the header shows while the pull lasts
        TestSupport.waitFor(() -> refresher.getChildAt(0).getVisibility() == View.GONE);
        // Callers check toasts and rows as soon as this returns, so the settle step runs after the
        // header is gone.
        TestSupport.settle();
    }

    /** Scrolls the list to its end and waits until it holds that many rows. */
    private static void pageTo(Activity a, int rows) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.swipe_target);
        // A very large offset reaches the bottom whatever the row heights are. The wait counts
        // adapter items rather than child views, so rows scrolled off screen still count, and a
        // count of 21 can only be reached once page 2 is appended.
        list.scrollBy(0, 1000000);
        TestSupport.waitFor(() -> ((BaseRecyclerAdapter) list.getAdapter()).getAdapterItemCount() == rows);
    }

    /**
     * True if any broadcast recorded so far has this action; the recorded list is not cleared, so
     * an earlier broadcast also counts.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** My anonymous posts only; like one, delete it after confirming, like the row left; the publish button. */
    @Test
    public void myPublishListsLikesAndDeletes() throws Exception {
        // Another user's post is seeded first, so the two-row wait below also shows it is left
        // out.
        as("13800281002", "service", "App.Circle.Insert", "content", "别人的帖子");
        String older = as("13800281001", "service", "App.Circle.Insert", "content", "我的旧心情").getString("id");
        // Inserted after older, this post is expected at row 0 and older at row 1.
        String id = as("13800281001", "service", "App.Circle.Insert", "content", "我的匿名心情").getString("id");
        String uid = store.userByPhone("13800281001").uid;

        MyPublishActivity a = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
        RecyclerView list = list(a);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("我的匿名心情", text(row, R.id.content));

        row.findViewById(R.id.like_icon).performClick();
        // The like must reach both the store and the row, whose like_count must then read 1.
        TestSupport.waitFor(() -> store.liked(Store.CIRCLE, id, uid) && "1".equals(text(list.getChildAt(0), R.id.like_count)));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first, and nothing is expected to change until the positive
        // button is clicked.
        confirm();
        // The delete must remove the post from the store, send the publish_succ broadcast and drop
        // its row, which leaves one.
        TestSupport.waitFor(() -> store.post(id) == null && sent("com.jallaria.quan.android.publish_succ") && list.getChildCount() == 1);

        // the row left acts on its own post, not on the position it was bound with
        list.getChildAt(0).findViewById(R.id.like_icon).performClick();
        // The like must land on older, the post now at position 0 although it was bound at
        // position 1.
        TestSupport.waitFor(() -> store.liked(Store.CIRCLE, older, uid));

        a.findViewById(R.id.publish).performClick();
        // The publish button starts PublishActivity and also finishes this screen.
        assertEquals(PublishActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** My post with a small upright picture shows the whole picture. */
    @Test
    public void myPublishShowsASmallUprightPicture() throws Exception {
        // The picture is seeded with sizes 20 and 100, and the test later expects the shown bitmap
        // to keep the height of 100.
        as("13800281003", "service", "App.Circle.Insert", "content", "一张小竖图",
                "img", TestSupport.picture("thin-anon.png", 20, 100));

        MyPublishActivity a = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
        // CommunityTab.row finds the row whose content text matches, wherever it sits in the list.
        View row = CommunityTab.row(list(a), R.id.content, "一张小竖图");
        ImageView picture = (ImageView) ((ViewGroup) row.findViewById(R.id.image_layout)).getChildAt(0);
        TestSupport.waitFor(() -> picture.getDrawable() != null);
        assertEquals(100, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
    }

    /** The people I follow; unfollow removes the row after confirming. */
    @Test
    public void myFollowUnfollowsAfterConfirming() throws Exception {
        as("13800291002", "service", "App.User.Upuser", "realname", "老C");
        String uidC = store.userByPhone("13800291002").uid;
        // The second user is followed through the Focus service with behavior 1 before the screen
        // opens.
        as("13800291001", "service", "App.Fansystems.Focus", "focus_uid", uidC, "behavior", "1");
        String uid = store.userByPhone("13800291001").uid;

        MyFollowActivity a = Robolectric.buildActivity(MyFollowActivity.class).setup().get();
        View row = list(a).getChildAt(0);
        assertEquals("老C", text(row, R.id.name));
        assertEquals(R.drawable.unfollow, icon(row));

        row.findViewById(R.id.follow_button).performClick();
        confirm();
        // Once confirmed, the only row goes away and no_follow shows; the store and the
        // follow_change broadcast are checked afterwards.
        TestSupport.waitFor(() -> a.findViewById(R.id.no_follow).getVisibility() == View.VISIBLE);
        assertFalse(store.follows(uid, uidC));
        assertTrue(sent("com.jallaria.quan.android.follow_change"));
    }

    /** My fans; following one back marks the row as mutual. */
    @Test
    public void myFanFollowsBack() throws Exception {
        // The uid is taken from the Getuserinfo response for the first phone.
        String uid = as("13800301001", "service", "App.User.Getuserinfo").getString("uid");
        as("13800301002", "service", "App.User.Upuser", "realname", "粉丝D");
        as("13800301002", "service", "App.Fansystems.Focus", "focus_uid", uid, "behavior", "1");
        String uidD = store.userByPhone("13800301002").uid;
        TestSupport.login(app, "13800301001");

        MyFanActivity a = Robolectric.buildActivity(MyFanActivity.class).setup().get();
        RecyclerView list = list(a);
        assertEquals("粉丝D", text(list.getChildAt(0), R.id.name));
        assertEquals(R.drawable.follow, icon(list.getChildAt(0)));

        list.getChildAt(0).findViewById(R.id.follow_button).performClick();
        TestSupport.waitFor(() -> store.follows(uid, uidD) && icon(list.getChildAt(0)) == R.drawable.eachother);
    }

    /** The collection lists a collected anonymous post and a collected named post. */
    @Test
    public void collectionListsBothKinds() throws Exception {
        String mediaId = as("13800311002", "service", "App.Media.Insert", "content", "值得收藏的动态").getString("media_id");
        String postId = as("13800311002", "service", "App.Circle.Insert", "content", "值得收藏的匿名帖").getString("id");
        // Type 1 collects the media item and type 0 the anonymous post, each matching the service
        // its id came from.
        as("13800311001", "service", "App.Listed.Listed", "tid", mediaId, "type", "1", "behavior", "1");
        as("13800311001", "service", "App.Listed.Listed", "tid", postId, "type", "0", "behavior", "1");

        CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView list = list(a);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // The anonymous post, collected last, is expected at row 0 and the media item at row 1.
        assertEquals("值得收藏的匿名帖", text(list.getChildAt(0), R.id.content));
        assertEquals("值得收藏的动态", text(list.getChildAt(1), R.id.content));
    }

    /** After a collected post of mine is deleted, the row below it shows its own like. */
    @Test
    public void collectionRowLeftAfterADeleteShowsItsLike() throws Exception {
        String kept = as("13800311003", "service", "App.Circle.Insert", "content", "收藏里留下的帖").getString("id");
        String gone = as("13800311003", "service", "App.Circle.Insert", "content", "收藏里删掉的帖").getString("id");
        as("13800311003", "service", "App.Listed.Listed", "tid", kept, "type", "0", "behavior", "1");
        as("13800311003", "service", "App.Listed.Listed", "tid", gone, "type", "0", "behavior", "1");

        CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView list = list(a);
        // The deleted row is found by its text, so kept is left as the only row.
        View first = CommunityTab.row(list, R.id.content, "收藏里删掉的帖");
        first.findViewById(R.id.delete).performClick();
        confirm();
        TestSupport.waitFor(() -> store.post(gone) == null && list.getChildCount() == 1);

        // Liking the row that is left must update its own like_count, and its content must still
        // be kept's.
        list.getChildAt(0).findViewById(R.id.like_icon).performClick();
        TestSupport.waitFor(() -> "1".equals(text(list.getChildAt(0), R.id.like_count)));
        assertEquals("收藏里留下的帖", text(list.getChildAt(0), R.id.content));
    }

    /** A pull on no posts ends; a later pull shows the posts, not the empty view; the end then appends page 2. */
    @Test
    public void myPublishPullsAndPages() throws Exception {
        String phone = "13800281011";
        // This phone has no posts yet, so opening shows no_data and the first pull must still end
        // with nothing to load.
        TestSupport.login(app, phone);
        MyPublishActivity a = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
        View noData = a.findViewById(R.id.no_data);
        TestSupport.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        pull(a);

        // The 21 posts are inserted after the screen opened, so only the second pull can show
        // them, and paging must then reach all 21.
        for (int i = 0; i < 21; i++) {
            as(phone, "service", "App.Circle.Insert", "content", "心情" + i);
        }
        pull(a);
        assertEquals(View.GONE, noData.getVisibility());
        pageTo(a, 21);
    }

    /** After a pull, the end of the list appends page 2. */
    @Test
    public void myFollowPagesAfterAPull() throws Exception {
        for (int i = 0; i < 21; i++) {
            // Each pass logs in a new number made from the prefix plus 10 to 30 (for example, i =
            // 0 gives a number ending in 110), which gives 21 distinct users that the first phone
            // then follows.
            String uid = TestSupport.server().login("138002911" + (10 + i)).getString("uid");
            as("13800291101", "service", "App.Fansystems.Focus", "focus_uid", uid, "behavior", "1");
        }
        MyFollowActivity a = Robolectric.buildActivity(MyFollowActivity.class).setup().get();
        // Waits for the first rows before pulling, so the pull acts on a loaded list.
        list(a);
        pull(a);
        pageTo(a, 21);
    }

    /** A pull on an empty collection ends; a later pull shows what was collected since. */
    @Test
    public void collectionPullOnEmptyEnds() throws Exception {
        String phone = "13800311011";
        TestSupport.login(app, phone);
        CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
        View noData = a.findViewById(R.id.no_data);
        TestSupport.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        pull(a);

        // The post is made and collected after no_data showed, so only the next pull can replace
        // no_data with its row.
        String postId = as(phone, "service", "App.Circle.Insert", "content", "后来收藏的帖").getString("id");
        as(phone, "service", "App.Listed.Listed", "tid", postId, "type", "0", "behavior", "1");
        pull(a);
        assertEquals("后来收藏的帖", text(list(a).getChildAt(0), R.id.content));
        assertEquals(View.GONE, noData.getVisibility());
    }

    /** A list whose service fails says so, on opening and on a pull, and the pull ends. */
    @Test
    public void failedListsSaySoAndEndThePull() throws Exception {
        TestSupport.login(app, "13800281021");
        // services[i] is the list service behind screens.get(i), so both sequences must stay in
        // the same order.
        String[] services = {"App.Circle.MeList", "App.Fansystems.FocusList", "App.Fansystems.FanList", "App.Listed.ListedList"};
        List<Class<? extends Activity>> screens = Arrays.asList(MyPublishActivity.class, MyFollowActivity.class, MyFanActivity.class, CollectActivity.class);
        String err = app.getString(R.string.network_err);
        try {
            for (int i = 0; i < screens.size(); i++) {
                // The service added to down fails for this screen; the finally block clears the
                // set so later tests get a working server.
                TestSupport.server().down.add(services[i]);
                // The toast count is taken before opening, so the match must come from a new toast
                // and not one left by an earlier screen; more does the same for the pull.
                int toasts = ShadowToast.shownToastCount();
                Activity a = Robolectric.buildActivity(screens.get(i)).setup().get();
                TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts && err.equals(ShadowToast.getTextOfLatestToast()));
                int more = ShadowToast.shownToastCount();
                pull(a);
                // The screen's simple name is the assertion message, which names the screen that
                // failed.
                assertTrue(screens.get(i).getSimpleName(), ShadowToast.shownToastCount() > more && err.equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            TestSupport.server().down.clear();
        }
    }

    /** My collected post with a small upright picture shows it whole; after a pull, the row it had shows
     * the follow button for another user's post. */
    @Test
    public void collectionShowsSmallPicturesAndFollowOnOthersPosts() throws Exception {
        // The author collects their own media item with a 20 by 100 picture, so the row must hide
        // follow and keep the height of 100.
        String mine = as("13800311004", "service", "App.Media.Insert", "content", "我的小竖图",
                "img", TestSupport.picture("thin-media.png", 20, 100)).getString("media_id");
        as("13800311004", "service", "App.Listed.Listed", "tid", mine, "type", "1", "behavior", "1");

        CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView list = list(a);
        View row = CommunityTab.row(list, R.id.content, "我的小竖图");
        assertEquals(View.GONE, row.findViewById(R.id.follow).getVisibility());
        ImageView picture = (ImageView) ((ViewGroup) row.findViewById(R.id.image_layout)).getChildAt(0);
        TestSupport.waitFor(() -> picture.getDrawable() != null);
        assertEquals(100, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());

        String others = as("13800311005", "service", "App.Media.Insert", "content", "别人的动态").getString("media_id");
        as("13800311004", "service", "App.Listed.Listed", "tid", others, "type", "1", "behavior", "1");
        // Unlike pull(a), this neither scrolls to the top nor waits for the header; the wait below
        // checks the rows instead.
        MessageActivityTest.pull(a.findViewById(R.id.refresher));
        TestSupport.waitFor(() -> list.getChildCount() > 1 && "别人的动态".equals(text(list.getChildAt(0), R.id.content)));
        // The other user's media item, now at position 0, must show the follow view that was GONE
        // for the user's own item.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.follow).getVisibility());
    }
}
