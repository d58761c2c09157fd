/*
 * Shows one web page from the "url" extra inside a pull-to-refresh container, with a toolbar whose
 * back icon steps back through page history and whose logo works as a close button. onCreate reads
 * the share extras and the URL, wires a page client and a chrome client, then loads the page. The
 * chrome client drives the title and the progress bar, and the page client ends the refresh and
 * toggles the close button. When the "share" extra is true a share menu item appears; tapping it
 * checks storage permission, builds a logo from the image disk cache or the launcher icon, and
 * opens the share dialog. Once the activity is finishing, onPause destroys the web view.
 */
package com.jallaria.quan.android.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.CustomWebView;
import com.jallaria.quan.android.views.PageWebViewClient;

import java.io.File;
import java.util.ArrayList;

/**
 * 加载网页的页面，可选分享
 */

public class WebActivity extends BaseActivity {

  private static final String TAG = WebActivity.class.getName();
  private CustomWebView webView;
  private ProgressBar progressBar;
  private TextView titleView;
  private XRefreshView refreshView;
  private View closeButton;
  private Toolbar webToolbar;
  /**
   * Checked when a page title arrives, to show a failure title instead; onRetry resets it to
   * false.
   */
  private boolean loadFailed;
  private WebChromeClient chromeClient;
  private PageWebViewClient webViewClient;
  /**
   * Read once from the "share" extra; it decides whether onCreateOptionsMenu adds the share menu.
   */
  private boolean hasShareData;
  /**
   * When present, the share handler takes title, description, link and image from this bean
   * instead of the share_* string extras.
   */
  private MediaBean shareMedia;
  private String shareTitle;
  private String shareDesc;
  private String shareLink;
  private String shareImage;

  private UserStorage userStorage;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    // "nobar" only hides the toolbar; it is still configured and set as the action bar below.
    boolean noBar = getIntent().getBooleanExtra("nobar", false);
    userStorage = new UserStorage(this);
    webToolbar = findViewById(R.id.toolbar);
    if (noBar) {
      webToolbar.setVisibility(View.GONE);
    }
    webToolbar.setTitle("");
    titleView = findViewById(R.id.toolbar_center_title);

    hasShareData = getIntent().getBooleanExtra("share", false);
    shareMedia = getIntent().getParcelableExtra("media");
    shareTitle = getIntent().getStringExtra("share_title");
    shareDesc = getIntent().getStringExtra("share_desc");
    shareLink = getIntent().getStringExtra("share_link");
    shareImage = getIntent().getStringExtra("share_image");

    // init toolbar
    setSupportActionBar(webToolbar);
    webToolbar.setNavigationIcon(R.drawable.icon_back);
    webToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        WebActivity.this.onBackPressed();
      }
    });
    // The logo view has no id to look up, so it is given the content description "关闭" and then
    // found by that text. If no view matches, closeButton stays null and the page client skips it.
    webToolbar.setLogo(R.drawable.close_webview);
    webToolbar.setLogoDescription("关闭");
    ArrayList<View> outViews = new ArrayList<>();
    webToolbar.findViewsWithText(outViews, "关闭", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    if (outViews.size() > 0) {
      closeButton = outViews.get(0);
      closeButton.setVisibility(View.GONE);
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          WebActivity.this.finish();
        }
      });
      // Example: at density 3 the padding is 18 px on each side and the button is shifted 48 px to
      // the left.
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      int padding = (int) (metrics.density * 6);
      closeButton.setPadding(padding, padding, padding, padding);
      closeButton.setTranslationX(metrics.density * -16f);
    }

    progressBar = findViewById(R.id.webview_progressbar);
    progressBar.bringToFront();
    progressBar.setMax(100);
    progressBar.setProgress(0);
    progressBar.setIndeterminate(false);

    String title = getIntent().getStringExtra("title");
    String url = getIntent().getStringExtra("url");
    // With no URL the activity finishes and returns before the web view and refresh container are
    // set up.
    if (StringChecks.isNullOrEmpty(url)) {
      finish();
      return;
    }
    // The title from the intent stays until the page reports a usable title of its own.
    if (!StringChecks.isNullOrEmpty(title)) {
      titleView.setText(title);
    }
    webView = findViewById(R.id.swipe_target);
    refreshView = findViewById(R.id.swiper);
    refreshView.setAutoRefresh(false);
    refreshView.setPullRefreshEnable(true);
    refreshView.setMoveForHorizontal(true);
    // Pulling down runs reloadPage, and the page client's onPageFinished ends the refresh
    // animation.
    refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
      @Override public void onRefresh() {
        reloadPage();
      }
    });

    webViewClient = new PageWebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        refreshView.stopRefresh();
        // Once a link has been followed, the close button leaves without stepping back.
        if (closeButton != null) {
          closeButton.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
        }
      }
    };
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(chromeClient = new WebChromeClient() {
      @Override public void onReceivedTitle(WebView webView, String pageTitle) {
        super.onReceivedTitle(webView, pageTitle);
        // A title that the current URL ends with, such as the URL itself, is ignored so the
        // existing title stays.
        if (webView.getUrl().endsWith(pageTitle)) {
          return;
        }

        if (loadFailed) {
          titleView.setText("加载失败");
        } else {
          titleView.setText(pageTitle);
        }
      }

      @Override public void onProgressChanged(WebView view, int newProgress) {
        updateProgress(newProgress);
      }
    });

    webView.loadUrl(url);
  }

  /**
   * Before each reload the user agent is rebuilt as the custom web view's agent, a "|" and the
   * agent from HttpUtil, so pull-to-refresh and retry both send it.
   */
  private void reloadPage() {
    WebSettings webSettings = webView.getSettings();
    webSettings.setUserAgentString(CustomWebView.userAgent + "|" + HttpUtil.buildUserAgent(this));

    webView.reload();
  }

  /**
   * The bar is hidden at 0 and at the maximum of 100 and visible in between: 40 shows it at 40
   * percent, and 100 hides it when the page is done.
   */
  public void updateProgress(int progress) {
    if (progress != progressBar.getMax() && progress != 0) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
    }

    progressBar.setProgress(progress);
  }

  @Override protected void onRetry() {
    loadFailed = false;
    reloadPage();
  }

  /**
   * Steps back through page history first; only with no history left does the activity take the
   * back press.
   */
  @Override public void onBackPressed() {
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    webView.onResume();
  }

  /**
   * The local copy lets the web view be detached from its parent, destroyed and the field cleared
   * only when finishing; an ordinary pause just pauses it.
   */
  @Override protected void onPause() {
    super.onPause();

    WebView wv = webView;
    wv.onPause();
    if (isFinishing() && wv != null) {
      wv.removeAllViews();
      ((ViewGroup) wv.getParent()).removeView(wv);
      wv.destroy();
      webView = null;
    }
  }

  /**
   * Returning false leaves the menu off when there is no share data; the share menu's first item
   * gets shareMenuListener.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    if (!hasShareData) {
      return false;
    }

    getMenuInflater().inflate(R.menu.menu_share, menu);
    menu.getItem(0).setOnMenuItemClickListener(shareMenuListener);
    return true;
  }

  MenuItem.OnMenuItemClickListener shareMenuListener = new MenuItem.OnMenuItemClickListener() {
    @Override public boolean onMenuItemClick(MenuItem item) {
      Activity context = WebActivity.this;
      Bitmap logo = null;
      // Sharing is held back only when both read and write are denied. If a rationale is due, a
      // "show" flag is saved in the "storage_permission" prefs and permission is requested again
      // with code 123. If no rationale is due but the flag was saved earlier, the settings dialog
      // opens; otherwise it is a first request. Either way it returns false without sharing, so
      // the user must tap again.
      if (ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
            READ_EXTERNAL_STORAGE)) {
          SharedPreferences prefs =
              context.getSharedPreferences("storage_permission", MODE_PRIVATE);
          prefs.edit().putBoolean("show", true).commit();
          ActivityCompat.requestPermissions(context, new String[] {
              READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
          }, 123);
        } else {
          SharedPreferences permissionPrefs =
              context.getSharedPreferences("storage_permission", MODE_PRIVATE);
          if (permissionPrefs.getBoolean("show", false)) {
            showPermissionDialog("在设置-应用-" + context.getApplicationContext().getString(R.string.app_name)
                + "-权限中开存储权限，以正常使用发布内容，上传头像，分享等功能");
          } else {
            ActivityCompat.requestPermissions(context, new String[] {
                READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
            }, 123);
          }
        }
        return false;
      }

      if (shareMedia != null) {
        // Only the first of the comma-separated image URLs is used, and it is decoded only if the
        // image loader's disk cache holds a file for it.
        String logoUrl = shareMedia.getImg().split(",")[0];
        File imageFile = ImageLoader.getInstance().getDiskCache().get(logoUrl);
        if (imageFile != null && imageFile.exists()) {
          logo = BitmapFactory.decodeFile(imageFile.getPath());
        }

        // Without a cached image the launcher icon is used as the logo.
        if (logo == null) {
          BitmapDrawable logoDraw = (BitmapDrawable) context.getResources().getDrawable(
              R.mipmap.ic_launcher);
          logo = logoDraw.getBitmap();
        }
        // The thumbnail is 200 px wide with the logo's aspect ratio kept: a 600x400 logo gives 200
        // * 400 / 600 = 133 px high after integer division.
        Bitmap logoThumb =
            ThumbnailUtils.extractThumbnail(logo, 200, 200 * logo.getHeight() / logo.getWidth());

        ShareActivity.showShareDialog(context, shareMedia.getTitle(),
            shareMedia.getDescription(), shareMedia.getUrl(), logo, logoThumb);
      } else {
        // Same steps as above, with the share_image extra as the cached image URL and the share_*
        // extras as the text.
        String logoUrl = shareImage;
        File imageFile = ImageLoader.getInstance().getDiskCache().get(logoUrl);
        if (imageFile != null && imageFile.exists()) {
          logo = BitmapFactory.decodeFile(imageFile.getPath());
        }

        if (logo == null) {
          BitmapDrawable logoDraw = (BitmapDrawable) context.getResources().getDrawable(
              R.mipmap.ic_launcher);
          logo = logoDraw.getBitmap();
        }
        Bitmap logoThumb =
            ThumbnailUtils.extractThumbnail(logo, 200, 200 * logo.getHeight() / logo.getWidth());

        ShareActivity.showShareDialog(context, shareTitle, shareDesc, shareLink,
            logo, logoThumb);
      }
      return true;
    }
  };

  /**
   * Unlike the base version, cancel only closes the dialog and the settings screen is opened with
   * a plain startActivity.
   */
  public void showPermissionDialog(String message) {
    new AlertDialog.Builder(this).setTitle(R.string.request_permission).setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
          }
        }).setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
        startActivity(intent);
      }
    }).setMessage(message).setCancelable(false).create().show();
  }
}
