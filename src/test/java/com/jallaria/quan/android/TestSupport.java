package com.jallaria.quan.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.user.UserProfile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/** What the tests and the start share: the API server, a logged-in user, waiting, screenshots. */
public final class TestSupport {
    private TestSupport() {}

    /** The API server, started once; the proxy properties point the app's hosts at it. */
    public static ApiServer server() {
        return ApiServer.startShared();
    }

    /** Logs the phone's user in on the server and stores the profile as the app does. */
    public static UserProfile login(Context context, String phone) {
        UserProfile profile = UserProfile.fromJson(server().login(phone));
        profile.saveToPreferences(context);
        return profile;
    }

    /**
     * Runs the main looper, with its clock moving on so that delayed posts run too, until the
     * condition holds (AsyncTasks finish on real threads).
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no AsyncTask runs or waits, and their results have reached the screens. The pool
     * must stay idle over three looks: a task just handed to a new worker thread shows in neither count.
     */
    public static void settle() {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] idleLooks = {0};
        waitFor(() -> (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? ++idleLooks[0] : (idleLooks[0] = 0)) >= 3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once the list shows a row of its own: its load-more footer is a child from the start. */
    public static boolean hasRows(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof XRefreshViewFooter)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the view as a PNG under target/screens (needs @GraphicsMode(NATIVE)). */
    public static File shot(View view, String name) throws IOException {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File out = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /** A picture of w x h pixels, stored on the server as an upload; its URL. */
    public static String picture(String name, int w, int h) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        Store.Upload u = new Store.Upload();
        u.name = name;
        u.bytes = png.toByteArray();
        u.contentType = "image/png";
        Store store = server().store();
        synchronized (store) {
            store.uploads.put(name, u);
        }
        return ApiServer.IMG_HOST + "/upload/" + name;
    }
}
