/*
 * Two buttons each check their input and then start a task on the thread pool. get_code passes the
 * phone number to SmsTask, which sends a GET to SMS_URL. login passes phone and code to LoginTask,
 * which posts them to App.User.Login. The values travel as execute params, not fields. A
 * successful login replaces the stored profile, broadcasts login and closes with RESULT_OK; a
 * refusal only shows the server's message.
 */
package com.jallaria.quan.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.ApiUrls;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs in (or registers) by phone number and SMS code. On success the profile is saved before the
 * screen finishes with RESULT_OK, so callers that only redraw on return see the new user.
 */
public class LoginActivity extends BaseActivity {
    private EditText phoneEdit;
    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initToolbar();
        centerTitle.setText(R.string.title_activity_login);

        phoneEdit = findViewById(R.id.phone_edit);
        codeEdit = findViewById(R.id.code_edit);

        findViewById(R.id.get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                // The trimmed phone must pass StringChecks.isPhoneNumberLength; otherwise the
                // prompt is shown and no request is made.
                if (!StringChecks.isPhoneNumberLength(phone)) {
                    showToast(R.string.label_input_phone);
                    return;
                }
                // The phone becomes params[0] of SmsTask.
                new SmsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();
                if (!StringChecks.isPhoneNumberLength(phone)) {
                    showToast(R.string.label_input_phone);
                    return;
                }
                // The code is checked only for being non-empty; whether it is right is decided by
                // the server.
                if (StringChecks.isNullOrEmpty(code)) {
                    showToast(R.string.label_input_code);
                    return;
                }
                // The order phone, code must match params[0] and params[1] in doInBackground.
                new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, code);
            }
        });
    }

    /**
     * Asks the server to send a code to params[0].
     */
    class SmsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // String.format puts the phone into the format placeholder of SMS_URL.
            return HttpUtil.httpGet(LoginActivity.this, String.format(ApiUrls.SMS_URL, params[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // No progress dialog is shown for this task, so there is none to dismiss here.
            if (StringChecks.isNullOrEmpty(result)) {
                showToast(R.string.network_err);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                    showToast(R.string.code_sent);
                } else {
                    showToast(json.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.network_err);
            }
        }
    }

    /**
     * Sends params[0] (phone) and params[1] (code) to App.User.Login. The returned user becomes the
     * stored profile; a refusal shows the server's "msg" and leaves the user logged out.
     */
    class LoginTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.loading);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("service", "App.User.Login");
            postParams.put("phone", params[0]);
            postParams.put("code", params[1]);
            return HttpUtil.httpPost(LoginActivity.this, ApiUrls.BASE_URL, postParams);
        }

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
                    // fromJson starts from an empty profile, so a field missing from "data" gets
                    // its default instead of the value from an earlier login.
                    UserProfile profile = UserProfile.fromJson(json.getJSONObject("data"));
                    // commit finishes before the broadcast and finish, so receivers and the
                    // returning caller load the new user.
                    profile.saveToPreferences(LoginActivity.this);
                    sendBroadcast(new Intent(BroadcastActions.loginAction));
                    // Only this path sets RESULT_OK; leaving the screen any other way keeps the
                    // default canceled result.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The stored profile is not touched on a refusal.
                    showToast(json.getString("msg"));
                }
            } catch (Exception e) {
                // A missing "data" or a body that is not JSON lands here, after nothing has been
                // saved.
                e.printStackTrace();
                showToast(R.string.network_err);
            }
        }
    }
}
