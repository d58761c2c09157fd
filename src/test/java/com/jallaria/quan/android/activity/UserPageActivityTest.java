/*
 * Robolectric tests of UserPageActivity, opened with a user's uid, against the test server's
 * Store. Each test puts a profile and posts on the server, opens the page, waits for the nickname
 * to load, and then works on the post views in R.id.container, checking both the screen and the
 * store. Another user's page is tested for liking, opening a post and following, and the new
 * follow is checked on the fan count after a pause and resume and in MyFollowActivity. The own
 * page is tested for deleting a post and for changing the cover through the picker result, upload
 * and display.
 */
package com.jallaria.quan.android.activity;

import static com.jallaria.quan.android.activity.MessageActivityTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics give real decoded bitmaps, which the height checks and the red pixel check rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserPageActivityTest {

    /**
     * Used for the cache directory and for granting permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance reads the same server's store that the activities talk to.
     */
    private final Store store = TestSupport.server().store();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A non-empty nickname marks the profile as loaded. The controller is returned so a test can
     * drive the lifecycle later.
     */
    private static ActivityController<UserPageActivity> open(String uid) throws Exception {
        ActivityController<UserPageActivity> c = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("uid", uid)).setup();
        TestSupport.waitFor(() -> !text(c.get(), R.id.nick).isEmpty());
        return c;
    }

    /** Another user's page with their posts; like, open a post; follow raises the fan count and shows in My follows. */
    @Test
    public void otherUsersPageFollowsAndLikes() throws Exception {
        as("13800171002", "service", "App.User.Upuser", "realname", "大鲸鱼", "realsummary", "只聊长期");
        String mediaId = as("13800171002", "service", "App.Media.Insert", "content", "长期主义的第一篇").getString("media_id");
        String uidB = store.userByPhone("13800171002").uid;
        // The later asserts check likes and follows by uidA, so the page is expected to act as
        // this user.
        String uidA = as("13800171001", "service", "App.User.Getuserinfo").getString("uid");

        ActivityController<UserPageActivity> c = open(uidB);
        UserPageActivity a = c.get();
        assertEquals("大鲸鱼", text(a, R.id.nick));
        assertEquals("只聊长期", text(a, R.id.desc));
        // Before following, the fan count is 0 and the button reads 关注.
        assertEquals("0", text(a, R.id.fans_count));
        assertEquals("关注", text(a, R.id.follow));
        ViewGroup posts = (ViewGroup) a.findViewById(R.id.container);
        assertEquals(1, posts.getChildCount());
        View post = posts.getChildAt(0);
        assertEquals("长期主义的第一篇", ((TextView) post.findViewById(R.id.content)).getText().toString());

        post.findViewById(R.id.like_icon).performClick();
        // The count on the row changes to 1 only after the server call, hence the wait.
        TestSupport.waitFor(() -> "1".equals(((TextView) post.findViewById(R.id.like_count)).getText().toString()));
        assertTrue(store.liked(Store.MEDIA, mediaId, uidA));
        ((View) post.findViewById(R.id.content).getParent()).performClick();
        // Tapping the post's content container opens MediaActivity with the post's id.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mediaId, opened.getStringExtra("id"));

        a.findViewById(R.id.follow).performClick();
        TestSupport.waitFor(() -> "已关注".equals(text(a, R.id.follow)));
        assertTrue(store.follows(uidA, uidB));
        // Pausing and resuming makes the page reload, which brings the fan count up to 1.
        c.pause().resume();
        TestSupport.waitFor(() -> "1".equals(text(a, R.id.fans_count)));
        // The reload leaves one post view, not a duplicated list.
        assertEquals(1, posts.getChildCount());

        MyFollowActivity follows = Robolectric.buildActivity(MyFollowActivity.class).setup().get();
        RecyclerView list = (RecyclerView) follows.findViewById(R.id.swipe_target);
        TestSupport.waitFor(() -> TestSupport.hasRows(list));
        // The followed user is the first row in My follows.
        assertEquals("大鲸鱼", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    /** A post with a single tall narrow picture shows it whole. */
    @Test
    public void tallPictureShowsWhole() throws Exception {
        // A 20-wide, 100-tall picture, as the height assert below reads it.
        as("13800173001", "service", "App.Media.Insert", "content", "竖长图", "img", TestSupport.picture("tall.png", 20, 100));
        UserPageActivity a = open(store.userByPhone("13800173001").uid).get();
        ViewGroup post = (ViewGroup) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        ImageView picture = (ImageView) ((ViewGroup) post.findViewById(R.id.image_layout)).getChildAt(0);
        TestSupport.waitFor(() -> picture.getDrawable() != null);
        assertEquals(100, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
    }

    /** On the own page a post is deleted, and the cover is changed through the picker, uploaded and shown. */
    @Test
    public void ownPageDeletesAndChangesCover() throws Exception {
        as("13800172001", "service", "App.User.Upuser", "realname", "封面君");
        String mediaId = as("13800172001", "service", "App.Media.Insert", "content", "删掉这条").getString("media_id");
        String uid = store.userByPhone("13800172001").uid;
        // Writes a 60 by 30 red PNG to the cache directory for the picker result to point at.
        File picture = new File(app.getCacheDir(), "cover.png");
        Bitmap red = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The permissions are granted up front so the picker starts without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        UserPageActivity a = open(uid).get();
        // The follow button is hidden on one's own page.
        assertEquals(View.GONE, a.findViewById(R.id.follow).getVisibility());
        ViewGroup posts = (ViewGroup) a.findViewById(R.id.container);
        // Deleting asks for confirmation in an AlertDialog, confirmed with its positive button.
        posts.getChildAt(0).findViewById(R.id.delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> posts.getChildCount() == 0);
        assertTrue(store.media(mediaId) == null);
        // With no posts left, the publish prompt shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.go_publish).getVisibility());

        a.findViewById(R.id.fakebg).performClick();
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first item of the cover menu starts the picker for a result.
        menu.getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getPath());
        // The picker answers with a list of chosen paths under "select_result".
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));

        // The cover is uploaded first, then stored as the user's bgwall.
        TestSupport.waitFor(() -> !store.userByUid(uid).bgwall.isEmpty());
        ImageView bg = (ImageView) a.findViewById(R.id.bg);
        // The displayed cover's pixel turns red once the new picture is shown.
        TestSupport.waitFor(() -> ((BitmapDrawable) bg.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED);
        assertTrue(store.uploads.size() > 0);
    }
}
