/*
 * Receives the broadcasts that UmengNotificationService attaches to each notification it posts,
 * and reads the raw push JSON and an action code from the intent extras. On a click or a dismissal
 * it tells the push tracker to clear the previous message, sets the service's shared lastMessage
 * to null and reports the matching event. A click also opens MainActivity with the message's extra
 * fields. Any other action code, including the fallback used when the extra is missing, does
 * nothing.
 */
package com.jallaria.quan.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.jallaria.quan.android.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBroadcast extends BroadcastReceiver{

    private static final String TAG = NotificationBroadcast.class.getName();

    /**
     * Extra keys shared with UmengNotificationService, which fills them when it builds the click
     * and delete pending intents.
     */
    public static final String EXTRA_MSG = "MSG";
    public static final String EXTRA_ACTION = "ACTION";


    /**
     * Action codes carried under EXTRA_ACTION; ACTION_NONE is the fallback when the extra is
     * absent and ends in the default branch.
     */
    public static final int ACTION_CLICK = 10;
    public static final int ACTION_DISMISS = 11;
    public static final int ACTION_NONE = -1;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String msg = intent.getStringExtra(EXTRA_MSG);
        int action = intent.getIntExtra(EXTRA_ACTION, ACTION_NONE);
        System.out.println("NotificationBroadcast.onReceive");
        try
        {
            // A missing or malformed message extra makes the JSONObject constructor throw, and the
            // catch below swallows it, so nothing is tracked or opened.
            UMessage uMessage = new UMessage(new JSONObject(msg));
            switch (action)
            {
                case ACTION_CLICK:
                    Log.i(TAG, "click notification");
                    UTrack.getInstance(context).setClearPrevMessage(true);
                    // Clearing the shared field stops the service from reporting this same message
                    // as dismissed when the next push arrives.
                    UmengNotificationService.lastMessage = null;
                    UTrack.getInstance(context).trackMsgClick(uMessage);
                    startMainActivity(context, uMessage);
                    break;

                case ACTION_DISMISS:
                    Log.i(TAG, "dismiss notification");
                    UTrack.getInstance(context).setClearPrevMessage(true);
                    UmengNotificationService.lastMessage = null;
                    UTrack.getInstance(context).trackMsgDismissed(uMessage);
                    break;

                default: break;

            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Copies every key of the message's extra map into the launch intent, so MainActivity receives
     * the push payload; a null or empty map gives a bare intent. NEW_TASK is required because the
     * activity is started from a receiver's context, not from an activity.
     */
    private void startMainActivity(Context context, UMessage message)
    {
        Intent intent = new Intent();
        if(message.extra != null && !message.extra.isEmpty())
        {
            for(String key:message.extra.keySet())
            {
                intent.putExtra(key, message.extra.get(key));
            }
        }
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
