/*
 * Settings screen that shows the version and offers three actions: log out, clear the image
 * loader's disk cache and copy a fixed contact ID to the clipboard. The logout row is visible only
 * when the stored profile reports a logged-in user.
 */
package com.jallaria.quan.android.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initToolbar();
        centerTitle.setText(R.string.title_activity_setting);
        ((TextView) findViewById(R.id.version)).setText("当前版本" + getString(R.string.version_name));
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored user first, then broadcasts the logout action so registered
                // receivers can react. The screen closes last.
                new UserStorage(SettingActivity.this).logout();

                sendBroadcast(new Intent(BroadcastActions.logoutAction));
                finish();
            }
        });
        findViewById(R.id.cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the disk cache is cleared; images already held in the memory cache stay.
                ImageLoader.getInstance().clearDiskCache();
                showToast("缓存已清除");
            }
        });

        findViewById(R.id.cop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Uses the older text-only clipboard call; the toast says a WeChat ID was copied.
                clipboard.setText("13800001234");
                showToast("微信号已复制到剪切板");
            }
        });

        // Visibility is decided once at creation and does not change if the login state changes
        // while this screen is open.
        if (new UserStorage(this).loadProfile().isLoggedIn()) {
            findViewById(R.id.logout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.logout).setVisibility(View.GONE);
        }
    }
}
