/*
 * Takes the trimmed text from the edit field and, if it is not empty, posts it with service
 * App.User.Auth on a background task. The task shows a progress dialog first and dismisses it when
 * the reply arrives. On the success code the screen closes; any other reply shows the server's
 * msg. The click handler writes the content field on the UI thread before the task starts, and
 * doInBackground reads it later from a worker thread.
 */
package com.jallaria.quan.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.StringChecks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a request for the verified (big-V) badge to App.User.Auth. The badge itself follows the
 * profile's userstatus once the server grants it.
 */
public class AuthActivity extends BaseActivity {
    private EditText contentEdit;
    /**
     * Set by the click handler just before each task starts; doInBackground reads it from there
     * rather than from its params.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        initToolbar();
        centerTitle.setText(R.string.title_activity_auth);
        TextView submitButton = findViewById(R.id.toolbar_right_title);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(R.string.submit);
        contentEdit = findViewById(R.id.auth_edit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of spaces counts as empty and gets the prompt
                // instead of a request.
                content = contentEdit.getText().toString().trim();
                if (StringChecks.isNullOrEmpty(content)) {
                    showToast(R.string.label_input_auth);
                    return;
                }
                // THREAD_POOL_EXECUTOR runs the request beside other AsyncTasks instead of
                // queueing behind them; each tap that passes the check starts one more request.
                new AuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    class AuthTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.commiting);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("service", "App.User.Auth");
            postParams.put("content", content);
            return HttpUtil.httpPost(AuthActivity.this, "http://api.service.example", postParams);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgress();
            // A null or empty reply means no usable response, so the generic network error is
            // shown.
            if (StringChecks.isNullOrEmpty(result)) {
                showToast(R.string.network_err);
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // optInt yields 0 when "ret" is missing or not a number.
                if (json.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                    showToast(R.string.auth_sent);
                    finish();
                } else {
                    // getString throws when "msg" is absent; the catch below then shows the
                    // network error instead.
                    showToast(json.getString("msg"));
                }
            } catch (Exception e) {
                // A body that is not JSON ends here too and shows the same toast as no reply.
                e.printStackTrace();
                showToast(R.string.network_err);
            }
        }
    }
}
