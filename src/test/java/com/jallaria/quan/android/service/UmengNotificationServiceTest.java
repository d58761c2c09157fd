/*
 * Checks the push path end to end. The first test starts UmengNotificationService with a message
 * JSON in the body extra and inspects the one notification it posts. It then passes that
 * notification's tap intent to NotificationBroadcast, expects MainActivity started with the
 * message's extra id, and checks that the delete intent is marked ACTION_DISMISS. The second test
 * builds the click intent directly, as on a cold start, and creates MainActivity from the intent
 * NotificationBroadcast started. It expects ContentActivity opened for id 3 and the first
 * fragment, a FlashFragment, shown.
 */
package com.jallaria.quan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.activity.ContentActivity;
import com.jallaria.quan.android.activity.MainActivity;
import com.jallaria.quan.android.fragment.FlashFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed message becomes a notification; its tap opens MainActivity with the message's extras. */
@RunWith(RobolectricTestRunner.class)
public class UmengNotificationServiceTest {

    @Test
    public void pushedMessageNotifiesAndOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The body holds the title, text and ticker the notification shows, and extra holds the id
        // that must come through to MainActivity.
        JSONObject message = new JSONObject()
                .put("body", new JSONObject().put("title", "行情提醒").put("text", "比特币站上整数关口").put("ticker", "行情提醒"))
                .put("extra", new JSONObject().put("id", "3"));
        Intent push = new Intent(app, UmengNotificationService.class).putExtra("body", message.toString());
        // create and startCommand call onCreate and onStartCommand directly on the test thread,
        // before the notification manager is read.
        Robolectric.buildService(UmengNotificationService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("行情提醒", shadowOf(notification).getContentTitle().toString());
        assertEquals("比特币站上整数关口", shadowOf(notification).getContentText().toString());

        // the tap reaches NotificationBroadcast, which opens MainActivity with the extras
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationBroadcast.class.getName(), tap.getComponent().getClassName());
        new NotificationBroadcast().onReceive(app, tap);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("3", main.getStringExtra("id"));

        // dismissing it reaches NotificationBroadcast as a dismissal
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationBroadcast.ACTION_DISMISS, dismiss.getIntExtra(NotificationBroadcast.EXTRA_ACTION, 0));
    }

    /** On a cold start: MainActivity created from the tapped push shows the news tab and opens the post. */
    @Test
    public void tappedPushStartsMainWhenNotRunning() throws Exception {
        // Called for its side effect only; the returned server is not kept, yet MainActivity's
        // setup below runs with it started.
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        JSONObject message = new JSONObject().put("body", new JSONObject().put("title", "快讯"))
                .put("extra", new JSONObject().put("id", "3").put("from", "push"));
        // The click intent is built as the tap would carry it, with the message JSON and
        // ACTION_CLICK, so no notification has to be posted first.
        Intent tap = new Intent(app, NotificationBroadcast.class)
                .putExtra(NotificationBroadcast.EXTRA_MSG, message.toString())
                .putExtra(NotificationBroadcast.EXTRA_ACTION, NotificationBroadcast.ACTION_CLICK);
        new NotificationBroadcast().onReceive(app, tap);

        // The activity is built from the exact intent NotificationBroadcast started, as the system
        // would launch it cold.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent content = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("3", content.getStringExtra("id"));
        // Index 0 relies on FlashFragment being the first fragment MainActivity adds; isHidden
        // being false means the news tab is the one shown.
        FlashFragment flash = (FlashFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertFalse(flash.isHidden());
    }
}
