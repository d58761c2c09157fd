/*
 * Posts one system notification for each push body delivered to the service and replaces whatever
 * it showed before. onMessage parses the "body" extra into a UMessage and reports the message
 * still held in the static lastMessage as dismissed. showNotification then cancels all of this
 * app's notifications and posts the new one. Its click and delete actions are broadcasts to
 * NotificationBroadcast, which sets lastMessage to null when the user acts, so both classes share
 * that field.
 */
package com.jallaria.quan.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.util.StringChecks;

import java.util.Random;

import org.json.JSONObject;

public class UmengNotificationService extends UmengMessageService {

    /**
     * The message currently on screen, or null once the user has clicked or dismissed it; written
     * here and in NotificationBroadcast.
     */
    public static UMessage lastMessage = null;

    @Override
    public void onMessage(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String message = intent.getStringExtra("body");
        // A null or empty body ends the call and leaves lastMessage and the visible notification
        // unchanged.
        if (StringChecks.isNullOrEmpty(message)) {
            return;
        }
        System.out.println("push message " + message);
        try {
            UMessage uMessage = new UMessage(new JSONObject(message));
            // cancelAll is about to remove the old notification without any user action, so it is
            // reported as dismissed here instead.
            if (lastMessage != null) {
                UTrack.getInstance(getApplicationContext()).setClearPrevMessage(true);
                UTrack.getInstance(getApplicationContext()).trackMsgDismissed(lastMessage);
            }
            showNotification(uMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(UMessage uMessage) {
        final Context context = this;
        final Notification.Builder builder;
        // A random id for each notification; because cancelAll runs just before notify, only the
        // new notification from this app remains shown.
        Random rand = new Random(System.nanoTime());
        int notificationId = rand.nextInt();
        lastMessage = uMessage;
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();

        builder = new Notification.Builder(this);
        builder.setContentTitle(uMessage.title)
                .setContentText(uMessage.text)
                .setTicker(uMessage.ticker)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.push_icon)
                .setAutoCancel(true);

        // The builder produces the notification first, and the pending intents are then assigned
        // directly to its fields.
        final Notification notification = builder.getNotification();

        PendingIntent clickIntent = createClickIntent(context, uMessage);
        notification.deleteIntent = createDismissIntent(context, uMessage);
        notification.contentIntent = clickIntent;
        nm.notify(notificationId, notification);
    }

    /**
     * PendingIntents that differ only in their extras count as equal, so distinct request codes
     * keep the click and dismiss broadcasts apart. Click uses the current time in ms cast to int,
     * and dismiss uses its own time plus one, so the two never share a code. For example, if both
     * calls run at tick 1000, the codes are 1000 and 1001.
     */
    public PendingIntent createClickIntent(Context context, UMessage uMessage) {
        Intent clickIntent = new Intent();
        clickIntent.setClass(context, NotificationBroadcast.class);
        clickIntent.putExtra(NotificationBroadcast.EXTRA_MSG, uMessage.getRaw().toString());
        clickIntent.putExtra(NotificationBroadcast.EXTRA_ACTION, NotificationBroadcast.ACTION_CLICK);
        return PendingIntent.getBroadcast(context,
                (int) System.currentTimeMillis(), clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public PendingIntent createDismissIntent(Context context, UMessage uMessage) {
        Intent dismissIntent = new Intent();
        dismissIntent.setClass(context, NotificationBroadcast.class);
        dismissIntent.putExtra(NotificationBroadcast.EXTRA_MSG, uMessage.getRaw().toString());
        dismissIntent.putExtra(NotificationBroadcast.EXTRA_ACTION, NotificationBroadcast.ACTION_DISMISS);
        return PendingIntent.getBroadcast(context,
                (int) (System.currentTimeMillis() + 1), dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
