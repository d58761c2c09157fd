/*
 * Lets the user edit their profile summary: the input is prefilled from the stored profile, a
 * counter shows 50 minus the typed length, and saving posts the new text together with the stored
 * avatar and name. The save button and the IME done action share one click path that trims the
 * text, rejects empty input and closes without a request when nothing changed. On a success
 * response the stored profile is updated and the activity finishes with RESULT_OK and a "desc"
 * extra; on the other paths the RESULT_CANCELED set at creation stays in place.
 */
package com.jallaria.quan.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class SetDescActivity extends BaseActivity {

    private EditText descInput;
    private UserStorage userStore;
    /**
     * Trimmed text taken at click time; SubmitTask reads it for the request and again for the
     * saved profile and result, so it must be set before the task starts.
     */
    private String newDesc;
    /**
     * Summary loaded at creation; a save with the same text closes the screen without a request.
     */
    private String originalDesc;
    private TextView countText;

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            newDesc = descInput.getText().toString().trim();
            if (StringChecks.isNullOrEmpty(newDesc)) {
                showToast(R.string.label_input_desc);
                return;
            }
            // Unchanged text closes the screen with the RESULT_CANCELED set in onCreate.
            if (newDesc.equals(originalDesc)) {
                finish();
                return;
            }
            new SubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_desc);
        userStore = new UserStorage(this);
        initToolbar();
        ((TextView) findViewById(R.id.toolbar_center_title)).setText(getString(R.string.title_activity_set_desc));
        TextView saveButton = findViewById(R.id.toolbar_right_title);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setText(getString(R.string.save));
        countText = ((TextView) findViewById(R.id.count));
        descInput = findViewById(R.id.desc_edit);
        // Default result, so a back press or an unchanged save reports cancellation to the caller.
        setResult(RESULT_CANCELED);
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows 50 minus the current length; with 12 characters typed it reads 38.
                countText.setText("还可以输入" + (50 - s.length()) + "字");
            }
        });
        descInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Sends the done key through the same checks as the save button.
                    saveButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // The input is prefilled with the stored profile's getRealSummary value, and the cursor is
        // capped at offset 32.
        originalDesc = new UserStorage(this).loadProfile().getRealSummary();
        if (!StringChecks.isNullOrEmpty(originalDesc)) {
            descInput.setText(originalDesc);
            descInput.setSelection(Math.min(originalDesc.length(), 32));
        }
    }

    /**
     * Posts the new summary on the thread pool; handleResult runs on the main thread through
     * onPostExecute.
     */
    class SubmitTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return uploadDesc(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.commiting);
        }

        protected void handleResult(String json) {
            super.onPostExecute(json);
            dismissProgress();
            // An empty response counts as a network error before any parsing.
            if (StringChecks.isNullOrEmpty(json)) {
                showToast(R.string.network_err);
                return;
            }
            try {
                JSONObject obj = new JSONObject(json);
                // optInt gives 0 for a missing or non-numeric ret instead of throwing.
                if (obj.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                    Intent intent = new Intent();
                    intent.putExtra("desc", newDesc);
                    UserProfile profile = userStore.loadProfile();
                    profile.setRealSummary(newDesc);
                    // The local profile changes only after the server accepts the new summary.
                    profile.saveToPreferences(SetDescActivity.this);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showToast(obj.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.network_err);
            }

        }

        protected String uploadDesc(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("service", "App.User.Upuser");
            // Sends the stored avatar and name with the summary, each read through its own
            // loadProfile call.
            map.put("realavatar", userStore.loadProfile().getRealAvatar());
            map.put("realname", userStore.loadProfile().getRealName());
            map.put("realsummary", newDesc);
            return HttpUtil.httpPost(SetDescActivity.this, "https://api.service.example", map);
        }
    }
}
