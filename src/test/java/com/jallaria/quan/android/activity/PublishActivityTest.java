/*
 * Tests the publish screen for anonymous and named posts. setUp resets the server and grants
 * camera and storage permissions before each test. publish builds PublishActivity with the anon
 * extra, writes a small image file, answers the image picker's request with that file's path,
 * types the text and taps the toolbar button, then waits until the screen finishes with the
 * success toast. The tests then take the newest post or media item from the store and check that
 * CommunityTab shows it as its first post row.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.CommunityTab;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched in setUp after the reset, so each test reads the store in the state the reset left
     * it.
     */
    private Store store;

    @Before
    public void setUp() {
        TestSupport.server().reset();
        store = TestSupport.server().store();
        // The camera and storage permissions are granted on the application shadow before any
        // screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes text, picks one image through the picker and taps 发表; returns once the screen closes. */
    private void publish(boolean anon, String text) throws Exception {
        Intent intent = new Intent(context, PublishActivity.class).putExtra("anon", anon);
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
        // A four-byte file in the cache dir stands in as the picked image; only its path is handed
        // to the screen.
        File image = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        ViewGroup images = (ViewGroup) publish.findViewById(R.id.image_layout);
        ((ViewGroup) images.getChildAt(0)).getChildAt(0).performClick();
        // The tap on the first image slot must start MultiImageSelectorActivity for a result.
        ShadowActivity.IntentForResult picker = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The result returns the one path under select_result as an ArrayList extra.
        shadowOf(publish).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(image.getPath()))));

        ((EditText) publish.findViewById(R.id.input)).setText(text);
        publish.findViewById(R.id.toolbar_right_title).performClick();
        // The toast check below confirms that the screen closed after a successful publish.
        TestSupport.waitFor(publish::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
    }

    /** The first post row of the list, which must show text. */
    private static void topRow(RecyclerView list, String text) throws Exception {
        // The row with this text must exist; the loop then takes the first child that has a
        // content view, skipping other rows, and requires it to be that same row.
        View row = CommunityTab.row(list, R.id.content, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.content) != null) {
                assertEquals(row, list.getChildAt(i));
                return;
            }
        }
    }

    /** An anonymous post with an image goes to the top of the anonymous page with the uploaded image's URL. */
    @Test
    public void publishesAnonymously() throws Exception {
        UserProfile me = TestSupport.login(context, "13800000014");
        // The tab is created before publishing, and its anonymous list is read after the post
        // exists.
        CommunityTab tab = new CommunityTab();
        publish(true, "匿名发一条带图的");

        // newestFirst puts the post just published at index 0.
        Store.Post post = Store.newestFirst(store.posts).get(0);
        assertEquals("匿名发一条带图的", post.content);
        assertEquals(me.getAid(), post.aid);
        // Exactly one upload is expected, the picked image.
        assertEquals(1, store.uploads.size());
        assertTrue(post.img, post.img.startsWith(ApiServer.IMG_HOST + "/upload/"));
        // No comma in img means the post holds a single image URL.
        assertFalse(post.img.contains(","));
        topRow(tab.list(CommunityTab.ANON), post.content);
    }

    /** A named post with an image goes to the top of the circle page with the uploaded image's URL. */
    @Test
    public void publishesNamed() throws Exception {
        UserProfile me = TestSupport.login(context, "13800000024");
        CommunityTab tab = new CommunityTab();
        publish(false, "实名发一条带图的");

        Store.Media media = Store.newestFirst(store.media).get(0);
        assertEquals("实名发一条带图的", media.content);
        assertEquals(me.getUid(), media.uid);
        // The named post is stored as a media item of type 1.
        assertEquals("1", media.type);
        assertTrue(media.img, media.img.startsWith(ApiServer.IMG_HOST + "/upload/"));
        topRow(tab.list(CommunityTab.CIRCLE), media.content);
    }

    /** With no text and no image nothing is sent. */
    @Test
    public void refusesEmptyPost() {
        TestSupport.login(context, "13800000034");
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
                new Intent(context, PublishActivity.class).putExtra("anon", true)).setup().get();
        ((EditText) publish.findViewById(R.id.input)).setText("   ");
        publish.findViewById(R.id.toolbar_right_title).performClick();
        assertEquals("您填写发布内容或者上传图片", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        // Six is the post count the reset store is expected to hold, so any post sent would raise
        // it; no uploads means the image step was not reached either.
        assertEquals(6, store.posts.size());
        assertEquals(0, store.uploads.size());
    }
}
