/*
 * Shared activity base that subclass lifecycles pass through. onCreate starts the push agent and
 * then calls the onTitleBarColorChanged hook, and onResume and onPause report to the analytics
 * agent. onResume also looks up the network-fail layout so that tapping it runs the overridable
 * onRetry. Subclasses call initToolbar after setting their content view, wrap long work in
 * showProgress and dismissProgress, and call showNetworkFail to toggle the failure layout found
 * during onResume. Touch dispatch drops extra pointer-down events until allowMultiTouch is called.
 */
package com.jallaria.quan.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.jallaria.quan.android.R;

/**
 * 应用统一的Activity父类
 */

public class BaseActivity extends AppCompatActivity {

  /**
   * Centre title text view inside the toolbar; it stays null until initToolbar runs, and also when
   * the layout has no such id.
   */
  protected TextView centerTitle;
  protected View networkFailView;
  protected Toolbar toolbar;
  /**
   * When false, onResume skips the lookup of the network-fail layout and never assigns
   * networkFailView.
   */
  protected boolean networkFailEnabled = true;

  private static final int REQUEST_CODE_PRIMARY = 666;
  protected static final int REQUEST_CODE_SECONDARY = 777;

  /**
   * Created on the first showProgress call and reused afterwards, so later calls only change its
   * message.
   */
  private ProgressDialog progressDialog;

  /**
   * Read by dispatchTouchEvent; it starts false and only allowMultiTouch sets it to true.
   */
  private boolean multiTouchAllowed = false;

  protected void allowMultiTouch() {
    multiTouchAllowed = true;
  }

  /**
   * Looks up the platform's status_bar_height dimension by name in the "android" package and
   * returns it in pixels.
   */
  public static int getStatusBarHeight(Context context) {
    Resources res = context.getResources();
    return res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
  }

  @Override protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);

    // The lookup runs on every resume, after the subclass's onCreate has set its content view, so
    // a fail layout from that view is found.
    if (networkFailEnabled) {
      networkFailView = findViewById(R.id.network_fail_layout);
      if (networkFailView != null) {
        networkFailView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            onRetry();
          }
        });
      }
    }
  }

  @Override protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * Empty by default; subclasses override it to reload when the network-fail layout is tapped.
   */
  protected void onRetry() {

  }

  public void showProgress(int resId) {
    showProgress(getString(resId));
  }

  public void showProgress(String text) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
    }
    progressDialog.setMessage(text);
    // The message is always updated, but showing is skipped while the owning activity is
    // finishing, or this activity when no owner is set, so no dialog is shown over a window that
    // is going away.
    if (progressDialog.getOwnerActivity() != null) {
      if (progressDialog.getOwnerActivity().isFinishing()) {
        return;
      }
    } else {
      if (isFinishing()) {
        return;
      }
    }

    progressDialog.show();
  }

  public void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * A dialog still showing goes with its activity.
   */
  @Override protected void onDestroy() {
    dismissProgress();
    super.onDestroy();
  }

  public void showToast(int resId) {
    showToast(getString(resId));
  }

  public void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Call after setContentView; without a toolbar id in the layout nothing is set up. The toolbar's
   * own title is cleared so only the centre title shows, and the back icon calls onBackPressed.
   */
  protected void initToolbar() {
    toolbar = findViewById(R.id.toolbar);
    centerTitle = findViewById(R.id.toolbar_center_title);
    if (toolbar != null) {
      toolbar.setTitle("");
      setSupportActionBar(toolbar);
      toolbar.setNavigationIcon(R.drawable.icon_back);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          BaseActivity.this.onBackPressed();
        }
      });
    }
  }

  /**
   * With quitWhenCancel true, cancelling finishes this activity. The settings button opens the app
   * settings screen through startActivityForResult with request code 1, and the dialog cannot be
   * dismissed with back.
   */
  public void showPermissionDialog(String message, boolean quitWhenCancel) {
    new AlertDialog.Builder(this).setTitle(R.string.request_permission).setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (quitWhenCancel) {
              finish();
            }
          }
        }).setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 1);
      }
    }).setMessage(message).setCancelable(false).create().show();
  }

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    // Moves and ups of the extra pointer are not blocked here.
    if (!multiTouchAllowed && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
      // swallow secondary pointer-down events unless multi-touch is allowed
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * A true argument hides the fail layout and false shows it; nothing happens when onResume found
   * no layout.
   */
  protected void showNetworkFail(boolean success) {
    if (networkFailView == null) {
      return;
    }
    networkFailView.setVisibility(success ? View.GONE : View.VISIBLE);
  }

  /**
   * Uses the decor view's window token, so the keyboard is hidden whichever view holds focus.
   */
  protected void hideKeyboard() {
    InputMethodManager imm =
        (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
  }

  /**
   * Toggles the soft keyboard through the input method manager: it is shown if hidden, and hidden
   * if shown unless it was forced open (HIDE_NOT_ALWAYS).
   */
  protected void toggleKeyboard(View anchor) {
    InputMethodManager imm =
        (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
  }

  /**
   * Subclasses receive onTitleBarColorChanged(0) after the push agent start has run.
   */
  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PushAgent.getInstance(this).onAppStart();
    onTitleBarColorChanged(0);
  }

  /**
   * Empty hook. onCreate calls it with 0 inside the subclass's super.onCreate call, before that
   * subclass has set its content view, so overrides cannot rely on its views yet.
   */
  protected void onTitleBarColorChanged(int color) {
  }
}
