/*
 * Runs the app under Robolectric with native graphics. It starts the shared API server, launches
 * the manifest's launcher activity and screenshots it, then moves the main looper clock 1.5 s so
 * that activity starts its next one. It builds MainActivity from that intent, clicks each of the
 * four tabs and screenshots each one.
 */
package com.jallaria.quan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jallaria.quan.android.activity.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host does: the API server, the manifest's launcher activity, then the
 * activity it starts; writes each screen to target/screens. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is looked up by name from the launch intent, so the test follows the
        // manifest rather than naming the activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.shot(welcome.getWindow().getDecorView(), "01-welcome");

        // Moves the looper clock forward 1.5 s so the welcome screen's delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getClassName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String[] tabs = {"flash", "coin", "anon", "account"};
        int[] tabIds = {R.id.tab_flash, R.id.tab_coin, R.id.tab_anon, R.id.tab_account};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabIds[i]).performClick();
            // The real sleep lets pool-thread loads finish, and idle then delivers their results
            // to the screen.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = main.getWindow().getDecorView();
            // Files are numbered i + 2, that is 02 to 05, after the welcome shot.
            System.out.println("wrote " + TestSupport.shot(screen, "0" + (i + 2) + "-main-" + tabs[i]));
        }
    }
}
