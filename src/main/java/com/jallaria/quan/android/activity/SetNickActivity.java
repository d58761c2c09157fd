/*
 * Lets the user change their display name. The field is prefilled from the stored profile, and the
 * toolbar save action or the keyboard Done action trims and checks the text. A changed name is
 * then posted from a background task. On a success code the new name is written into the local
 * profile and returned to the caller under the "nick" extra with RESULT_OK. Every other exit keeps
 * the RESULT_CANCELED set during creation. nickText is captured on the click and later read by
 * both the request and the result handler.
 */
package com.jallaria.quan.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.StringChecks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetNickActivity extends BaseActivity {
    private UserStorage userManager;
    private EditText nickEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nick);

        userManager = new UserStorage(this);
        initToolbar();
        ((TextView) findViewById(R.id.toolbar_center_title)).setText(getString(R.string.title_activity_set_name));
        final TextView saveButton = findViewById(R.id.toolbar_right_title);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setText(getString(R.string.save));

        nickEdit = findViewById(R.id.nick_edit);
        // Sets the default result to cancelled, so backing out, leaving the name unchanged or
        // failing to save all report no change to the caller. Only a successful save in
        // handleResult replaces it.
        setResult(RESULT_CANCELED);
        nickEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Routes the keyboard's Done key through the same save listener, so both paths run
                // the same empty and unchanged checks.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // The click handler compares the edited text against this value and skips the request when
        // the name is unchanged.
        originalNick = new UserStorage(this).loadProfile().getRealName();
        if (!StringChecks.isNullOrEmpty(originalNick)) {
            nickEdit.setText(originalNick);
            // Puts the cursor after the prefilled name, capped at 32. A 10-character name puts it
            // at 10; a 40-character name puts it at 32.
            nickEdit.setSelection(Math.min(originalNick.length(), 32));
        }
    }

    private String originalNick;
    private String nickText;

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming makes whitespace-only input count as empty, and a name is never sent with
            // outer spaces.
            nickText = nickEdit.getText().toString().trim();
            if (StringChecks.isNullOrEmpty(nickText)) {
                showToast(R.string.label_input_name);
                return;
            }
            // An unchanged name closes the screen without a request, so the result stays
            // cancelled.
            if (nickText.equals(originalNick)) {
                finish();
                return;
            }
            // No arguments are passed, so the task's params array is empty; the request reads
            // nickText from the activity instead.
            new SaveNickTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    class SaveNickTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.commiting);
        }

        @Override
        protected String doInBackground(String... params) {
            return requestNickUpdate(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }

        /**
         * A null or empty response shows the network error. Otherwise the JSON "ret" is compared
         * with the success code. A parse failure, or a missing "msg" on a failure reply, ends in
         * the catch and shows the same network error.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            dismissProgress();
            if (StringChecks.isNullOrEmpty(result)) {
                showToast(R.string.network_err);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                    Intent intent = new Intent();
                    intent.putExtra("nick", nickText);
                    // Writes the accepted name into the stored profile so later loads of the
                    // profile match the server before the result is returned.
                    UserProfile profile = userManager.loadProfile();
                    profile.setRealName(nickText);
                    profile.saveToPreferences(SetNickActivity.this);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showToast(json.getString("msg"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.network_err);
            }
        }

        /**
         * Posts the name together with the avatar and summary taken unchanged from the stored
         * profile, so the update carries all three current values.
         */
        protected String requestNickUpdate(String... params) {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("service", "App.User.Upuser");
            postParams.put("realavatar", userManager.loadProfile().getRealAvatar());
            postParams.put("realname", nickText);
            postParams.put("realsummary", userManager.loadProfile().getRealSummary());
            return HttpUtil.httpPost(SetNickActivity.this, "http://api.service.example", postParams);
        }
    }
}
