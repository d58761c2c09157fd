/*
 * Builds a pull-to-refresh, paged list of media posts fetched from a remote service and turns the
 * adapter's button taps into share, follow, like, delete and navigation actions. The constructor
 * inflates the layout, configures the refresher and adapter, and starts the first load. Each load
 * runs an AsyncTask whose result fills a header and then goes through handleList. That method
 * either replaces or appends to the shared mediaList, depending on isRefreshing, and advances
 * page. The context is cast to BaseActivity for progress dialogs, toasts and permission calls, so
 * it must be one.
 */
package com.jallaria.quan.android.views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.MediaActivity;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.adapters.FlashBean;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.adapters.MediaListAdapter;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.StringChecks;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaListView{
  private View rootView;
  private UserStorage userManager;

  /**
   * page is the next page to request for load-more. It advances only when a full page of perPage
   * items arrives. perPage is sent as "perpage" and is also the size below which the list counts
   * as complete.
   */
  private int page = 1, perPage = 20;
  private XRefreshView refresher;
  /**
   * The adapter is given this same instance, so every change here must be followed by
   * notifyDataSetChanged.
   */
  private List<MediaBean> mediaList = new ArrayList<>();
  private MediaListAdapter adapter;
  private RecyclerView recyclerView;
    private Context context;
  /**
   * When true, the next load fetches page 1 and replaces the list. It is cleared at the end of
   * every list load.
   */
  private boolean isRefreshing = false;

  public MediaListView(@NonNull Context context){
    this.context = context;
    initViews();
  }
    public View getView(){
        return rootView;
    }
    /**
     * Scrolls to the top, then marks the next load as a refresh so it requests page 1 and replaces
     * the list. The Handler binds to the calling thread's looper, so this must run on a thread
     * that has one, such as the main thread.
     */
    public void refresh(){
        recyclerView.scrollToPosition(0);
        isRefreshing=true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMediaList();
            }
        }, 10);
    }
  private void initViews(){
    //initialize the rootView
    rootView = LayoutInflater.from(context).inflate(R.layout.media_view, null);
    userManager = new UserStorage(context);
      refresher = rootView.findViewById(R.id.refresher);
      refresher.setCustomHeaderView(new RefreshHeaderView(context));
      refresher.setPinnedTime(1000);
      // Caps the header pull at a quarter of the screen height; for example, 1920 px allows at
      // most 480 px.
      refresher.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels/4);
    recyclerView = rootView.findViewById(R.id.swipe_target);
      refresher.setPullRefreshEnable(true);
      refresher.setPullLoadEnable(true);
      refresher.setAutoLoadMore(true);
      refresher.setPinnedTime(1000);
      refresher.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels/4);
      // A span count of 1 makes the grid behave as a single-column list.
      recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false));
    adapter = new MediaListAdapter(context, mediaList);
    adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
    // Each listener reads the clicked view's tag. Like, delete, item, comment and share expect an
    // Integer position in mediaList, follow expects the MediaBean itself, and avatar expects a uid
    // String.
    adapter.setLikeClickListener(approveListener);
    adapter.setDeleteClickListener(deleteListener);
    adapter.setItemClickListener(mediaClickListener);
    adapter.setCommentClickListener(editClickListener);
    adapter.setFollowClickListener(followListener);
    adapter.setAvatarClickListener(userClickListener);
    adapter.setShareClickListener(shareListener);
    recyclerView.setAdapter(adapter);
    refresher.setHideFooterWhenComplete(true);

      // A pull-down sets isRefreshing so the load requests page 1 and replaces the list. A
      // load-more leaves the flag false, so it requests the current page and appends.
      refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
          @Override
          public void onRefresh(boolean isPullDown) {
              super.onRefresh(isPullDown);
              isRefreshing = true;
              new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      loadMediaList();
                  }
              }, 10);
          }

          @Override
          public void onLoadMore(boolean isSilence) {
              new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      loadMediaList();
                  }
              }, 10);

          }
      });
    // For the first load isRefreshing is false and page is 1, so onPreExecute shows the progress
    // dialog.
    loadMediaList();
  }
  /**
   * Shows a non-cancelable dialog whose positive button opens the system application settings; the
   * negative button only closes the dialog.
   */
  public void showPermissionDialog(String message) {
    new android.support.v7.app.AlertDialog.Builder(context)
        .setTitle(R.string.request_permission)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        }).setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
      }
    }).setMessage(message).setCancelable(false).create().show();
  }
  /**
   * Types "11" and "12" are shared through the share dialog with a bitmap, which needs storage
   * permission. Any other type opens ShareActivity with the whole bean.
   */
  View.OnClickListener shareListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Integer position = (Integer) v.getTag();
      final MediaBean bean = mediaList.get(position);
      if (bean.getType().equals("11") || bean.getType().equals("12")) {
        // The permission branch runs only when both permissions are denied; if either one is
        // granted, sharing proceeds.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              //判断是否需要向用户解释为什么需要申请该权限
              if (ActivityCompat.shouldShowRequestPermissionRationale((BaseActivity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // When Android asks for a rationale, a "show" flag is saved before requesting again.
            // Once the rationale is no longer offered but the flag is set, the settings dialog
            // replaces the request, because further prompts would not appear. On the very first
            // tap both conditions are false and a plain request is made.
            context.getSharedPreferences("storage_permission", Context.MODE_PRIVATE).edit().putBoolean("show", true).commit();
            ActivityCompat.requestPermissions((BaseActivity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 123);
              } else if (context.getSharedPreferences("storage_permission", Context.MODE_PRIVATE).getBoolean("show", false)) {
                showPermissionDialog("在设置-应用-" + context.getApplicationContext().getString(R.string.app_name) + "-权限中开存储权限，以正常使用发布内容，上传头像，分享等功能");
              } else {
            ActivityCompat.requestPermissions((BaseActivity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 123);
            }
            // The share is not performed on this tap; the user has to tap again after granting.
            return;
        }
          String url = bean.getImg();
          Bitmap bm = null;
          // Looks up the image URL in the image loader's disk cache; bm stays null if there is no
          // cached file or decoding fails.
          File file = ImageLoader.getInstance().getDiskCache().get(url);
          if (file!=null && file.exists()) {
              bm= BitmapFactory.decodeFile(file.getPath());
          }
          // fall back to the launcher icon when no cached image is available
          if (bm == null) {
              bm = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
          }
        // The width is fixed at 200 and the height keeps the aspect ratio. An 800x600 image gives
        // 200x150; the multiplication comes before the integer division.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bm, 200, bm.getHeight() * 200 / bm.getWidth());
        ShareActivity.showShareDialog((BaseActivity) context, bean.getTitle(), bean.getDescription(), bean.getUrl(), bm, thumb);
              return;
          }
      Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("media", bean);
        context.startActivity(intent);
        }
  };
    /**
     * Requires login first. A focus of "0" maps to behavior 1 and is sent at once; any other value
     * maps to behavior 0 and is sent only after the confirmation dialog.
     */
    View.OnClickListener followListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!userManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            final MediaBean bean = (MediaBean) v.getTag();
            final int behavior = bean.getFocus().equals("0") ? 1
                    : 0;
            if (behavior == 0) {
                new AlertDialog.Builder(context)
                        .setTitle("确认不关注此人？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFollow(bean, behavior);
                            }
                        })
                        .create()
                        .show();
            } else {
                setFollow(bean, behavior);
            }
        }
    };
  /**
   * Posts the follow change for the current user and the post's author. On a success code it calls
   * refresh, so the list reloads from page 1 with updated follow states. An empty response, a
   * parse failure or any other code falls through to the network error toast.
   */
  private void setFollow(final MediaBean bean, final int behavior) {
    new AsyncTask<String, Void, String>() {
      @Override
      protected String doInBackground(String... params) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("service", "App.Fansystems.Focus");
        paramsMap.put("uid", userManager.loadProfile().getUid());
        paramsMap.put("focus_uid", bean.getUid());
        paramsMap.put("behavior", String.valueOf(behavior));
        return HttpUtil.httpPost(context, "http://api.example", paramsMap);
      }
      @Override
      protected void onPreExecute(){
        super.onPreExecute();
      }
      @Override
      protected void onPostExecute(String jsonString) {
        super.onPostExecute(jsonString);
        if (!StringChecks.isNullOrEmpty(jsonString)) {
          try {
            JSONObject json = new JSONObject(jsonString);
            int ret = json.getInt("ret");
            if (ret == HttpUtil.SUCCESS_CODE) {
              refresh();
              return;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        showToastRes(R.string.network_err);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  /**
   * Toasts go through the hosting BaseActivity, which again requires the context to be one.
   */
  private void showToast(String text){
    ((BaseActivity) context).showToast(text);
  }

  private void showToastRes(int textId){
    showToast(context.getResources().getString(textId));
  }
  /**
   * Opens the post detail for the tapped position, passing its id and type.
   */
  View.OnClickListener mediaClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      int position = (int) v.getTag();
        MediaBean bean = mediaList.get(position);
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra("id", bean.getMediaId());
        intent.putExtra("type", bean.getType());
      context.startActivity(intent);
    }
  };
  View.OnClickListener userClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      Intent intent = new Intent(context, UserPageActivity.class);
        intent.putExtra("uid", (String) v.getTag());
      context.startActivity(intent);
    }
  };
  /**
   * Same target as mediaClickListener, with input set to true.
   */
  View.OnClickListener editClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
      final Intent intent = new Intent(context, MediaActivity.class);
        MediaBean bean = mediaList.get(position);
        intent.putExtra("id", bean.getMediaId());
        intent.putExtra("type", bean.getType());
        intent.putExtra("input", true);
      context.startActivity(intent);
    }
  };
  /**
   * Toggles the like on the tapped post after a login check. zstate is 0 or 1, and the request
   * sends 1 - zstate, so 0 sends 1.
   */
  View.OnClickListener approveListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (!userManager.loadProfile().isLoggedIn()) {
          context.startActivity(new Intent(context, LoginActivity.class));
          return;
        }
        final int position = (int) v.getTag();
        final MediaBean bean = mediaList.get(position);

      new AsyncTask<String, Void, String>() {
        @Override protected void onPreExecute() {
            ((BaseActivity) context).showProgress(R.string.loading);
          }

        @Override protected String doInBackground(String... params) {
          Map<String, String> paramsMap = new TreeMap<>();
          paramsMap.put("service", "App.Mediaapproval.Approval");
            paramsMap.put("media_id", bean.getMediaId());
            paramsMap.put("type", bean.getType());
          paramsMap.put("uid", userManager.loadProfile().getUid());
          paramsMap.put("behavior", Integer.toString(1 - bean.getZstate()));
          return HttpUtil.httpPost(context, "http://api.example", paramsMap);
        }

        @Override protected void onPostExecute(String jsonString) {
            ((BaseActivity) context).dismissProgress();
          try {
            JSONObject json = new JSONObject(jsonString);
            if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                // Local state changes only after the server confirms. For example, zstate 0 with 5
                // approvals becomes zstate 1 with 6; the reverse takes one away.
                bean.setZstate(String.valueOf(1 - bean.getZstate()));
                if (bean.getZstate() == 1) {
                    bean.setApproval(bean.getApproval() + 1);
                } else {
                    bean.setApproval(bean.getApproval() - 1);
                }
              adapter.notifyDataSetChanged();
            } else {
                // On a non-success code the server's msg is toasted. A parse failure, including a
                // null response, is only logged after the progress dialog closes.
                showToast(json.getString("msg"));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  };

  /**
   * The position is captured when the row is tapped and used by deleteMedia only if the user
   * confirms.
   */
  View.OnClickListener deleteListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      final int position = (int) v.getTag();
      new android.support.v7.app.AlertDialog.Builder(context).setMessage("确认删除您发布的内容？")
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
                deleteMedia(position);
            }
          }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).create().show();
    }
  };

  /**
   * Builds a header with the news thumbnail and description and the flash content. A new header is
   * inflated and handed to the adapter on every load whose data has both objects. Tapping the news
   * opens WebActivity with share extras; tapping the flash opens ShareActivity with a FlashBean.
   */
  private void addHeader(final JSONObject news, final JSONObject flash){
    View header = LayoutInflater.from(context).inflate(R.layout.media_header, null);
      ImageLoader.getInstance().displayImage(news.optString("thumb"), (ImageView) header.findViewById(R.id.news_img));
    ((TextView) header.findViewById(R.id.news_content)).setText(news.optString("description"));
    ((TextView) header.findViewById(R.id.flash_content)).setText(flash.optString("content"));
    header.findViewById(R.id.news_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("share", true);
        intent.putExtra("share_title", news.optString("title"));
        intent.putExtra("share_desc", news.optString("description"));
        intent.putExtra("share_link", news.optString("URL"));
        intent.putExtra("share_image", news.optString("thumb"));
        intent.putExtra("url", news.optString("URL"));
        context.startActivity(intent);
      }
    });
    header.findViewById(R.id.flash_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, ShareActivity.class);
        FlashBean bean = new FlashBean();
        // Falls back to a fixed default title when the flash object has no "title" key.
        if (flash.has("title"))
          bean.setTitle(flash.optString("title"));
        else
          bean.setTitle("快讯");
        bean.setContent(flash.optString("content"));
        Calendar calendar = Calendar.getInstance();
        // created_at is in seconds and is scaled to milliseconds, so 1700000000 becomes
        // 1700000000000. A missing key yields 0, the epoch.
        calendar.setTimeInMillis(flash.optLong("created_at") * 1000);
        // setDate receives the date in yyyy-MM-dd format and setTime receives the time in HH:mm
        // format.
        bean.setDate(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        bean.setTime(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
        intent.putExtra("flash", bean);
        context.startActivity(intent);
      }
    });
    adapter.setHeaderView(header, recyclerView);
  }
  /**
   * Fetches one page of posts. The page parameter is 1 while refreshing and otherwise the stored
   * page.
   */
  private void loadMediaList(){
        new AsyncTask<String, Void, String>() {
      @Override protected String doInBackground(String... params) {
        Map<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("service", "App.Media.GetList");
            paramsMap.put("page", "" + (isRefreshing ? 1 : page));
        paramsMap.put("perpage", "" + perPage);
        return HttpUtil.httpPost(context, "http://api.example", paramsMap);
      }

        @Override protected void onPreExecute() {
            // The progress dialog shows only on a non-refresh load of page 1, which is the initial
            // load; pull and load-more use the refresher's own indicators.
            if (!isRefreshing && page == 1) {
                    BaseActivity activity = (BaseActivity) context;
                    if (activity != null) {
                        activity.showProgress(R.string.loading);
                    }
            }
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // The dialog is dismissed on every result, whether or not it was shown.
            BaseActivity activity = (BaseActivity) context;
            if (activity != null) {
                activity.dismissProgress();
            }

            try {
                JSONObject json = new JSONObject(jsonString);
                if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                    JSONObject data = json.getJSONObject("data");
                    // The header is rebuilt only when both news and newsflash are present;
                    // otherwise the list is updated without touching it.
                    if (data.has("news") && data.has("newsflash")) {
                        addHeader(data.optJSONObject("news"), data.optJSONObject("newsflash"));
                    }
                    // A missing "items" array throws here and ends in the network error toast.
                    handleList(data.getJSONArray("items"));
                } else {
                    showToast(json.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToastRes(R.string.network_err);
            }
            // These run after every outcome, including errors, so the refresher never stays
            // spinning. The flag is cleared only after handleList, which reads it to decide
            // between replacing and appending.
            refresher.stopRefresh();
            isRefreshing = false;
        }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

    /**
     * During a refresh the list is cleared and page reset to 1 before appending. A short page
     * marks the list complete; a full one advances page. For example, a refresh returning 20 items
     * leaves page at 2 for the next load-more, while 7 items leaves page unchanged and loading
     * complete.
     */
    private void handleList(JSONArray array){
        if(isRefreshing){
            mediaList.clear();
            page=1;
    }
        for(int i=0;i<array.length(); i++){
            mediaList.add(new MediaBean(array.optJSONObject(i)));
        }
        adapter.notifyDataSetChanged();
    if(array.length()<perPage){
      refresher.setLoadComplete(true);
    }else{
      page++;
      refresher.setLoadComplete(false);
    }
        if(isRefreshing){
            refresher.stopRefresh();
        }
    }

  /**
   * Sends a delete for the post at position, using that post's own uid and type. On success the
   * entry at the same index is removed and a toast confirms it; otherwise the server's msg is
   * shown.
   */
  private void deleteMedia(final int position){
    final MediaBean bean = mediaList.get(position);
    new AsyncTask<String, Void, String>(){
      @Override protected String doInBackground(String... params) {
        Map<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("service", "App.Media.Delete");
            paramsMap.put("media_id", bean.getMediaId());
            paramsMap.put("uid", bean.getUid());
            paramsMap.put("type", bean.getType());
        return HttpUtil.httpPost(context, "http://api.example", paramsMap);
      }

      @Override protected void onPreExecute() {
        ((BaseActivity) context).showProgress(R.string.loading);
      }

      @Override protected void onPostExecute(String jsonString) {
        ((BaseActivity) context).dismissProgress();
        try {
          JSONObject json = new JSONObject(jsonString);
          if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                mediaList.remove(position);
            adapter.notifyDataSetChanged();
                showToast("删除成功");
          } else {
                showToast(json.getString("msg"));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
