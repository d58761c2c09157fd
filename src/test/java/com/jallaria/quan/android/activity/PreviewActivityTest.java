/*
 * Checks that tapping an image in a post's content screen opens the image preview at that image.
 * The test resets the server, adds a post with three comma-joined image URLs straight into the
 * store, opens ContentActivity with the post's id, and clicks the third image view. It then builds
 * PreviewActivity from the captured intent and reads its ViewPager.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Tapping the third image of a post opens the preview of its images at the third. */
    @Test
    public void opensAtTappedImage() throws Exception {
        // Reset comes first, so nextId and the posts list start from the server's reset state.
        TestSupport.server().reset();
        Store store = TestSupport.server().store();
        Store.Post post = new Store.Post();
        post.id = store.nextId("post", 1);
        post.aid = "50002";
        post.content = "三张图";
        // img holds the URLs joined by commas, and the preview's urls extra must equal the split
        // array in the same order.
        post.img = ApiServer.IMG_HOST + "/png/circle-2a.png," + ApiServer.IMG_HOST + "/png/circle-4a.png,"
                + ApiServer.IMG_HOST + "/png/circle-4b.png";
        store.add(store.posts, post);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent(context, ContentActivity.class).putExtra("id", post.id)).setup().get();
        ViewGroup images = (ViewGroup) content.findViewById(R.id.image_layout);
        TestSupport.waitFor(() -> images.getChildCount() > 0);

        ((ViewGroup) images.getChildAt(0)).getChildAt(2).performClick();
        // The click's activity start is only recorded by the shadow, and the captured intent is
        // then used to build the preview by hand.
        Intent intent = shadowOf(content).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(post.img.split(","), intent.getStringArrayExtra("urls"));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the zero-based position of the third image, the one tapped.
        assertEquals(2, pager.getCurrentItem());
    }
}
