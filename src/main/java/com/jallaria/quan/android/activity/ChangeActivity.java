/*
 * Shows the stored anonymous nickname and avatar, and a button that posts App.User.Changeanon on a
 * background task. On the success code it reads the new nickname and avatar from "data", writes
 * them into the stored profile, and records the time of the change in its own preferences file. It
 * then redraws the identity, disables the button and broadcasts profile_change. getLastChangeTime
 * lets other screens read that time without opening this one.
 */
package com.jallaria.quan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gives the user a new anonymous identity (nickname and avatar) from App.User.Changeanon. The time
 * of the change is kept, and AccountFragment allows the next one only after CHANGE_INTERVAL_MILLIS.
 */
public class ChangeActivity extends BaseActivity {
    /**
     * 24 * 60 * 60 is 86400 as an int; multiplying by 1000L then gives 86,400,000 ms as a long,
     * one day.
     */
    public static final long CHANGE_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * A file separate from UserProfile.PREFS, so UserStorage.logout, which clears only that file,
     * leaves the last change time in place.
     */
    private static final String PREFS_NAME = "change_anon";
    private static final String KEY_LAST_CHANGE = "last_change_time";

    private ImageView avatarView;
    private TextView nickView;
    private View changeButton;

    /**
     * Epoch milliseconds of the last change, 0 if there was none.
     */
    public static long getLastChangeTime(Context context) {
        // With no change stored the default 0 is returned, so the current time minus it is always
        // larger than CHANGE_INTERVAL_MILLIS.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_CHANGE, 0L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);
        initToolbar();
        centerTitle.setText(R.string.title_activity_change);

        avatarView = findViewById(R.id.avatar);
        nickView = findViewById(R.id.nick);
        changeButton = findViewById(R.id.change);
        UserProfile profile = new UserStorage(this).loadProfile();
        // The screen opens with the identity already stored; a successful change redraws it
        // through the same method.
        showIdentity(profile.getNickname(), profile.getAvatar());

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a request; the button is disabled only after a success.
                new ChangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * With an empty avatar the default drawable is set directly; with a URL it is loaded with
     * memory and disk caching, and a failed load also falls back to the default drawable.
     */
    private void showIdentity(String nickname, String avatar) {
        nickView.setText(nickname);
        if (StringChecks.isNullOrEmpty(avatar)) {
            avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(avatar, avatarView,
                    new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build());
        }
    }

    class ChangeTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.commiting);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("service", "App.User.Changeanon");
            // Only the service name is put into the parameters here.
            return HttpUtil.httpPost(ChangeActivity.this, "http://api.service.example", postParams);
        }

        /**
         * On success the new identity is stored with the time of the change, shown, and announced
         * with profile_change; another change waits for the interval.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgress();
            if (StringChecks.isNullOrEmpty(result)) {
                showToast(R.string.network_err);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                    JSONObject data = json.getJSONObject("data");
                    // A freshly loaded profile keeps the token and the real-profile fields, so
                    // only nickname and avatar change.
                    UserProfile profile = new UserStorage(ChangeActivity.this).loadProfile();
                    // getString throws if either key is missing; that happens before anything is
                    // saved, so the catch leaves the stored profile and the change time untouched.
                    profile.setNickname(data.getString("nickname"));
                    profile.setAvatar(data.getString("avatar"));
                    profile.saveToPreferences(ChangeActivity.this);
                    // commit writes synchronously, so the time is stored before the broadcast
                    // below reaches any receiver.
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                            .putLong(KEY_LAST_CHANGE, System.currentTimeMillis()).commit();

                    showIdentity(profile.getNickname(), profile.getAvatar());
                    // Stops a second change from this screen once one has succeeded.
                    changeButton.setEnabled(false);
                    showToast(R.string.anon_changed);
                    // Sent after the profile is saved, so a receiver that loads the profile sees
                    // the new identity.
                    sendBroadcast(new Intent(BroadcastActions.profileChangeAction));
                } else {
                    showToast(json.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.network_err);
            }
        }
    }
}
