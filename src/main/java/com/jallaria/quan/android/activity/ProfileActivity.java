/*
 * Loads the stored profile and shows its real avatar, name and summary, not the anonymous
 * identity. Each row starts its editor for a result under its own request code. onActivityResult
 * puts the returned text on the matching row and broadcasts profile_change only when a known
 * editor returns RESULT_OK with data.
 */
package com.jallaria.quan.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The own profile: avatar, name and description. The name and description rows open
 * SetNickActivity and SetDescActivity; what they return is shown and announced with
 * profile_change.
 */
public class ProfileActivity extends BaseActivity {
    /**
     * The request codes tell onActivityResult which editor has returned.
     */
    private static final int REQUEST_NICK = 1;
    private static final int REQUEST_DESC = 2;

    private TextView nickView;
    private TextView descView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initToolbar();
        centerTitle.setText(R.string.title_activity_profile);

        nickView = findViewById(R.id.nick);
        descView = findViewById(R.id.desc);
        ImageView avatarView = findViewById(R.id.avatar);

        UserProfile profile = new UserStorage(this).loadProfile();
        // An empty real avatar shows the default drawable; a failed load falls back to it as well.
        if (StringChecks.isNullOrEmpty(profile.getRealAvatar())) {
            avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(profile.getRealAvatar(), avatarView,
                    new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build());
        }
        nickView.setText(profile.getRealName());
        descView.setText(profile.getRealSummary());

        findViewById(R.id.nick_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProfileActivity.this, SetNickActivity.class), REQUEST_NICK);
            }
        });
        findViewById(R.id.desc_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProfileActivity.this, SetDescActivity.class), REQUEST_DESC);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled editor or missing data leaves the rows as they are and sends no broadcast.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_NICK) {
            // The returned text is only shown here; this screen stores nothing.
            nickView.setText(data.getStringExtra("nick"));
        } else if (requestCode == REQUEST_DESC) {
            descView.setText(data.getStringExtra("desc"));
        } else {
            // Unknown request codes return before the broadcast, so only a real edit is announced.
            return;
        }
        // MainActivity refreshes only the account tab for this action.
        sendBroadcast(new Intent(BroadcastActions.profileChangeAction));
    }
}
