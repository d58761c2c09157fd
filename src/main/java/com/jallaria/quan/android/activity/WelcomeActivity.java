/*
 * Splash screen that moves on to MainActivity after an ad countdown or after a fixed delay. The ad
 * is used only when a saved "adweburl" config is non-empty. Its image loads through the image
 * loader, and a failed or cancelled load goes straight to the main screen. In parallel a
 * background task posts for the remote config list and saves the returned data, so ad settings
 * fetched now are read on a later launch.
 */
package com.jallaria.quan.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.ConfigStore;
import com.jallaria.quan.android.util.StringChecks;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 欢迎页
 */

public class WelcomeActivity extends BaseActivity {
  private TextView countdownView;
  private View adLayout;
  private ImageView adImageView;

  /**
   * Set when the ad is tapped; it stops the countdown chain from opening the main screen a second
   * time.
   */
  private boolean skipped = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    // Sets the analytics session continuation interval to 60 000 ms, one minute.
    MobclickAgent.setSessionContinueMillis(1000 * 60);

    String adClickTo = ConfigStore.getConfig(this, "adweburl");
    if (!StringChecks.isNullOrEmpty(adClickTo)) {
      String adImage = ConfigStore.getConfig(this, "adurl");
      final String adTitle = ConfigStore.getConfig(this, "adtitle");
      final String adDescription = ConfigStore.getConfig(this, "addescription");
      adLayout = findViewById(R.id.ad_layout);
      countdownView = findViewById(R.id.count);
      adImageView = findViewById(R.id.ad);
      ImageLoader.getInstance().loadImage(adImage, new ImageLoadingListener() {
        @Override public void onLoadingStarted(String s, View view) {

        }

        @Override public void onLoadingFailed(String url, View view, FailReason failReason) {
          goToMain(true);
        }

        // The layout is shown and the countdown starts at 5, so the main screen opens about five
        // seconds after the image arrives unless the ad is tapped.
        @Override public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
          adLayout.setVisibility(View.VISIBLE);
          startCountdown(5);
          adImageView.setImageBitmap(loadedImage);
          adImageView.setOnClickListener(new View.OnClickListener() {
            // The main screen is started without finishing this activity, then WebActivity with
            // the ad's share extras, so the ad page sits above the main screen and back returns to
            // it.
            @Override public void onClick(View v) {
              skipped = true;
              goToMain(false);
              Intent to = new Intent(WelcomeActivity.this, WebActivity.class);
              to.putExtra("share", true);
              to.putExtra("share_title", adTitle);
              to.putExtra("share_desc", adDescription);
              to.putExtra("share_link", adClickTo);
              to.putExtra("share_image", adImage);
              to.putExtra("url", adClickTo);
              startActivity(to);
              finish();
            }
          });
        }

        @Override public void onLoadingCancelled(String s, View view) {
          goToMain(true);
        }
      });
    } else {
      // 1.5秒后自动跳转
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          goToMain(true);
        }
      }, 1500L);
    }

    // Runs on the thread pool executor so it does not wait behind other AsyncTasks; the reply is
    // handled on the main thread in onPostExecute.
    new AsyncTask<String, Void, String>() {
      @Override protected String doInBackground(String... params) {
        return fetchConfig(params);
      }

      @Override protected void onPostExecute(String result) {
        handleResult(result);
      }

      protected void handleResult(String result) {
        super.onPostExecute(result);
        // A null or empty reply, or a parse error, changes nothing; configs are saved only when
        // "ret" equals HttpUtil.SUCCESS_CODE.
        if (!StringChecks.isNullOrEmpty(result)) {
          try {
            JSONObject resp = new JSONObject(result);
            if (resp.getInt("ret") == HttpUtil.SUCCESS_CODE) {
              JSONObject data = resp.getJSONObject("data");
              ConfigStore.saveConfigs(WelcomeActivity.this, data);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      protected String fetchConfig(String... params) {
        // TreeMap keeps the parameters sorted by key, so "service" comes before "version".
        Map<String, String> kv = new TreeMap<>();
        kv.put("service", "App.Config.GetList");
        kv.put("version", getResources().getString(R.string.version_name));
        return HttpUtil.httpPost(WelcomeActivity.this, "http://api.service.example", kv);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
  }

  /**
   * Each call shows the number and posts the next call with one less after 1000 ms. From 5 it
   * shows 5, 4, 3, 2, 1 and opens the main screen at 0.
   */
  private void startCountdown(final int seconds) {
    if (skipped) {
      return;
    }
    if (seconds == 0) {
      goToMain(true);
    } else {
      countdownView.setText(String.valueOf(seconds));
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          startCountdown(seconds - 1);
        }
      }, 1000L);
    }
  }

  /**
   * Passing false leaves this activity open so the caller can finish it after starting another
   * screen.
   */
  private void goToMain(boolean finish) {
    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
    startActivity(intent);
    if (finish) {
      finish();
    }
  }
}
