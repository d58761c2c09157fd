/*
 * Inflates a pull-to-refresh RecyclerView that shows a paged feed of media items, with a header
 * strip of recommended users above it. All data comes from POST requests run on AsyncTask
 * thread-pool workers. loadFocusList fetches one page and appendMedia merges it into mediaList,
 * the list the adapter also holds. The refreshing flag makes the next reply replace the list from
 * page 1, and the page counter moves on only when a full page arrives. The click listeners given
 * to the adapter read row positions, beans or user ids from view tags, then open activities or
 * send like, follow and delete requests. The context is cast to BaseActivity for progress dialogs,
 * toasts and permission requests, so it must be one.
 */
package com.jallaria.quan.android.views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.adapters.MediaListAdapter;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.StringChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaFeedView {
    private XRefreshView refresher;
    private RecyclerView recyclerView;

    /**
     * The next page to request for load-more. appendMedia resets it to 1 on a refresh and
     * increments it after each full page.
     */
    private int page = 1;
    /**
     * Page size sent with feed requests; a reply with fewer items than this marks the end of the
     * feed and stops load-more.
     */
    private int perPage = 20;

    private View rootView;

    private UserStorage userManager;
    private List<MediaBean> mediaList = new ArrayList<>();
    private MediaListAdapter mediaAdapter;

    /**
     * Set before a pull or programmatic refresh and cleared after each feed reply. While set, the
     * request asks for page 1, no loading dialog is shown, and appendMedia clears the list before
     * adding.
     */
    private boolean refreshing = false;

    private Context context;

    View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the row's index in mediaList, set by the adapter.
            final int position = (Integer) v.getTag();
            final MediaBean media = mediaList.get(position);

            // Types other than "11" and "12" go to ShareActivity as a whole bean; only those two
            // types are shared here directly from the cached image, which needs storage
            // permission.
            if (!media.getType().equals("11") && !media.getType().equals("12")) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("media", media);
                context.startActivity(intent);
                return;
            }

            // 分享
            int readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Either permission being granted is enough to go on.
            if (readPermission == PackageManager.PERMISSION_GRANTED ||
                    writePermission == PackageManager.PERMISSION_GRANTED) {

                String imgUrl = media.getImg();
                Bitmap bm = null;
                // Takes the image ImageLoader already cached on disk; if it was never cached or
                // fails to decode, the launcher icon is shared instead.
                File cacheFile = ImageLoader.getInstance().getDiskCache().get(imgUrl);
                if(cacheFile != null && cacheFile.exists())
                    bm = BitmapFactory.decodeFile(cacheFile.getPath());

                if (bm == null) {
                    BitmapDrawable launcherIcon = (BitmapDrawable)context.getResources().getDrawable(R.mipmap.ic_launcher);
                    bm = launcherIcon.getBitmap();
                }
                // The thumbnail is 200 px wide and keeps the source aspect ratio; for example, an
                // 800x600 bitmap gives 200x150.
                int width = 200;
                int height = bm.getHeight() * width / bm.getWidth();
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bm, width, height);

                ShareActivity.showShareDialog((BaseActivity) context, media.getTitle(),
                        media.getDescription(), media.getUrl(),
                        bm, thumb);
            } else {
                // The rationale check is true after the user has denied the permission once
                // without choosing not to be asked again.
                boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale((BaseActivity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if (showRational) {
                    // Records that a denial has happened, so a later false rationale can be told
                    // apart from a first request.
                    context.getSharedPreferences("storage_permission", Context.MODE_PRIVATE)
                            .edit().putBoolean("show", true).commit();

                    ActivityCompat.requestPermissions((BaseActivity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);

                } else {
                    SharedPreferences prefs = context.getSharedPreferences("storage_permission", Context.MODE_PRIVATE);
                    boolean show = prefs.getBoolean("show", false);
                    // A recorded denial with no rationale now means the system will not prompt
                    // again, so the user is sent to the app's settings instead.
                    if(show) {
                        showPermissionDialog("在设置-应用-" +
                                context.getApplicationContext().getString(com.jallaria.quan.android.R.string.app_name) +
                                "-权限中开存储权限，以正常使用发布内容，上传头像，分享等功能");
                    } else {
                        // No denial recorded yet, so this is treated as a first request and the
                        // system prompt is shown.
                        ActivityCompat.requestPermissions((BaseActivity) context,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                123);
                    }
                }
            }
        }
    };

    /**
     * Used both by feed rows and by the recommended-user header. Logged-out users are sent to
     * login first. A String tag is a uid from the header and always means follow; otherwise the
     * tag is the row's MediaBean.
     */
    View.OnClickListener onFollowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!userManager.loadProfile().isLoggedIn()) {
                // 显示登录框
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                return;
            }

            // 关注好友
            if (v.getTag() instanceof String) {
                focusUser((String) v.getTag(), 1);
                return;
            }

            final MediaBean media = (MediaBean) v.getTag();
            // A focus of "0" sends behavior 1, a follow, at once; any other value sends 0, an
            // unfollow, but only after the user confirms in a dialog.
            final int behavior = media.getFocus().equals("0") ? 1 : 0;

            if (behavior == 0) {
                // 取消关注，提示取消
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确认不关注此人？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                focusUser(media.getUid(), behavior);
                            }
                        })
                        .create()
                        .show();
            } else {
                focusUser(media.getUid(), behavior);
            }
        }
    };

    /**
     * The tag is a uid String, from an avatar or from a recommended-user item.
     */
    View.OnClickListener onUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("uid", (String)v.getTag());
            context.startActivity(intent);
        }
    };

    View.OnClickListener onDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position; the detail screen is opened by media id and type, not
            // by the bean.
            int position = (int) v.getTag();
            MediaBean media = mediaList.get(position);
            Intent intent = new Intent(context, MediaActivity.class);
            intent.putExtra("id", media.getMediaId());
            intent.putExtra("type", media.getType());

            context.startActivity(intent);
        }
    };

    View.OnClickListener onInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(context, MediaActivity.class);
            MediaBean media = mediaList.get(position);
            intent.putExtra("id", media.getMediaId());
            intent.putExtra("type", media.getType());
            // Same intent as the detail click plus an input flag, used for the comment button.
            intent.putExtra("input", true);
            context.startActivity(intent);
        }
    };

    View.OnClickListener onApproveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Liking needs a logged-in profile; otherwise the login screen opens and nothing is
            // sent.
            if (!userManager.loadProfile().isLoggedIn()) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                return;
            }

            final int position = (int) v.getTag();
            final MediaBean media = mediaList.get(position);

            new AsyncTask<String, String, String>() {

                protected void onPreExecute() {
                    ((BaseActivity)context).showProgress(R.string.loading);
                }

                @Override
                protected String doInBackground(String... params) {
                    Map<String, String> postData = new TreeMap<String, String>();
                    postData.put("service", "App.Mediaapproval.Approval");
                    postData.put("media_id", media.getMediaId());
                    postData.put("type", media.getType());
                    postData.put("uid", userManager.loadProfile().getUid());

                    // 赞/取消
                    postData.put("behavior", Integer.toString(1 - media.getZstate()));

                    return HttpUtil.httpPost(context, "http://api.feedapp.example", postData);
                }

                protected void onPostExecute(String data)
                {
                    ((BaseActivity)context).dismissProgress();
                    try {
                        JSONObject json = new JSONObject(data);
                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {

                            // 修改赞的状态
                            media.setZstate(String.valueOf(1 - media.getZstate()));

                            if (media.getZstate() == 1) {
                                media.setApproval(media.getApproval() + 1);
                            } else {
                                media.setApproval(media.getApproval() - 1);
                            }

                            // 刷新点赞信息和数字
                            mediaAdapter.notifyDataSetChanged();

                        } else {
                            showToast(json.getString("msg"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showMessage(R.string.network_err);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    };

    View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is captured when the dialog opens and is used only after the user
            // confirms.
            final int position = (int) v.getTag();

            new android.support.v7.app.AlertDialog.Builder(context)
                    .setMessage("确认删除您发布的内容？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteMedia(position);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    };

    /**
     * Builds the views and starts the first feed load at once, so the context must already work as
     * a BaseActivity.
     */
    public MediaFeedView(@NonNull Context context) {
        this.context = context;
        initView();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Scrolls to the top and reloads from page 1. The 10 ms post runs the load on a later
     * main-loop turn, after the scroll has been queued.
     */
    public void refresh() {
        recyclerView.scrollToPosition(0);
        refreshing = true;
        new Handler().postDelayed(new Runnable() {

            public void run() {
                loadFocusList();
            }
        }, 10);
    }

    private void initView() {
        rootView = LayoutInflater.from(context).inflate(com.jallaria.quan.android.R.layout.focus_view, null);
        rootView = LayoutInflater.from(context).inflate(R.layout.media_view, null);

        userManager = new UserStorage(context);

        refresher = rootView.findViewById(R.id.refresher);
        refresher.setMoveForHorizontal(true);

        refresher.setCustomHeaderView(new RefreshHeaderView(context));
        refresher.setPinnedTime(1000);
        // Limits the header drag to a quarter of the screen height; for example, 480 px on a 1920
        // px tall display.
        refresher.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);

        recyclerView = rootView.findViewById(R.id.swipe_target);
        refresher.setPullRefreshEnable(true);
        // Load-more starts disabled; appendMedia enables it only once a full page has arrived.
        refresher.setPullLoadEnable(false);
        refresher.setAutoLoadMore(false);
        refresher.setPinnedTime(1000);
        refresher.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);

        // 设置布局管理器
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false));
        // The adapter shares mediaList, so every change to the list must be followed by a notify
        // call.
        mediaAdapter = new MediaListAdapter(context, mediaList);
        mediaAdapter.setCustomLoadMoreView(new XRefreshViewFooter(context));

        mediaAdapter.setLikeClickListener(onApproveClickListener);
        mediaAdapter.setAvatarClickListener(onUserClickListener);
        mediaAdapter.setDeleteClickListener(onDeleteClickListener);

        // 点击到详情
        mediaAdapter.setItemClickListener(onDetailClickListener);
        // 点击评论到输入
        mediaAdapter.setCommentClickListener(onInputClickListener);

        mediaAdapter.setFollowClickListener(onFollowClickListener);
        mediaAdapter.setShareClickListener(onShareClickListener);

        recyclerView.setAdapter(mediaAdapter);
        refresher.setHideFooterWhenComplete(true);
        // A pull-down sets refreshing so the reply replaces the list. Load-more leaves the flag
        // clear, so its reply is appended using the current page.
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                refreshing = true;

                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        loadFocusList();
                    }
                }, 10);
            }

            public void onLoadMore(boolean isSilence) {
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        loadFocusList();
                    }
                }, 10);
            }
        });
        // The first load runs with page 1 and refreshing false, so the loading dialog is shown.
        loadFocusList();
    }
    /**
     * The dialog can't be dismissed by back or an outside touch; the positive button opens the
     * system list of application settings.
     */
    public void showPermissionDialog(String text){
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(R.string.request_permission)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.go_to_settings,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .setMessage(text)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Sends behavior 1 to follow or 0 to unfollow uid for the logged-in user. On success the whole
     * feed reloads, so follow states on rows come from the server rather than being edited
     * locally.
     */
    private void focusUser(final String uid, final int behavior) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("service", "App.Fansystems.Focus");
                postData.put("uid", userManager.loadProfile().getUid());
                postData.put("focus_uid", uid);//被关注的好友id
                postData.put("behavior", String.valueOf(behavior));//1是关注,0是取关
                return HttpUtil.httpPost(context, "http://api.feedapp.example", postData);
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                // An empty reply, bad JSON or a non-success ret all fall through to the generic
                // network error.
                if (!StringChecks.isNullOrEmpty(data)) {
                    try {
                        JSONObject json = new JSONObject(data);
                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            refresh();
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                showMessage(R.string.network_err);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void showToast(String msg) {
        ((BaseActivity)context).showToast(msg);
    }

    private void showMessage(int resId) {
        showToast(context.getResources().getString(resId));
    }

    /**
     * 加载关注用户的内容列表
     */
    private void loadFocusList() {

        new AsyncTask<String, String, String>() {
            protected void onPreExecute() {
                // The dialog shows only for a non-refresh load of page 1, the initial load;
                // refreshes and later pages load without it.
                if (!refreshing && page == 1) {
                    BaseActivity activity = (BaseActivity) context;
                    if (activity != null) {
                        activity.showProgress(R.string.loading);
                    }
                }

            }

            @Override
            protected String doInBackground(String... params) {
                Map<String, String> postData = new TreeMap<String, String>();
                postData.put("service", "App.Media.FocusList");
                // A refresh always asks for page 1 whatever page holds; appendMedia then resets
                // page to match.
                postData.put("page", Integer.toString(refreshing ? 1 : page));
                postData.put("perpage", Integer.toString(perPage));
                return HttpUtil.httpPost(context, "http://api.feedapp.example", postData);
            }

            protected void onPostExecute(String data)
            {
                BaseActivity activity = (BaseActivity) context;
                if (activity != null)
                    activity.dismissProgress();

                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        JSONObject dataNode = json.getJSONObject("data");

                        appendMedia(dataNode.getJSONArray("items"));

                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showMessage(R.string.network_err);
                }

                // Runs on success and failure alike so the pull header always closes. refreshing
                // is cleared only here, after appendMedia has used it.
                refresher.stopRefresh();
                refreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Example with perPage 20: a first reply of 20 items moves page to 2 and enables auto
     * load-more. A later reply of 7 appends them, keeps page, and marks loading complete.
     */
    private void appendMedia(JSONArray arr) {
        if (refreshing) {
            mediaList.clear();
            page = 1;
        }

        for (int i = 0; i < arr.length(); i++) {
            mediaList.add(new MediaBean(arr.optJSONObject(i)));
        }

        mediaAdapter.notifyDataSetChanged();

        // The header is rebuilt with each first-page result, which means the initial load and
        // every refresh.
        if (page == 1) {
            loadRecommendUsers();
        }

        if (arr.length() < perPage) {
            refresher.setLoadComplete(true);
        } else {
            page++;
            refresher.setPullLoadEnable(true);
            refresher.setAutoLoadMore(true);
            refresher.setLoadComplete(false);
        }

        if (refreshing) {
            refresher.stopRefresh();
        }
    }

    // 加载推荐用户
    private void loadRecommendUsers() {
        // Runs on the worker thread, fetching pages of 20 users and joining them into one array.
        // The loop stops on an empty reply, a non-success ret, a missing items array, a parse
        // error, or a page shorter than perPage. Users gathered before the stop are still shown.
        new AsyncTask<String, String, JSONArray>() {

            @Override
            protected JSONArray doInBackground(String... params) {

                JSONArray users = new JSONArray();

                // This local counter shadows the feed's page field, so feed paging is untouched.
                int page = 1;

                while (true) {
                    Map<String, String> postData = new TreeMap<String, String>();
                    postData.put("service", "App.Commend.GetList");
                    postData.put("page", String.valueOf(page));
                    postData.put("perpage", "20");

                    String response = HttpUtil.httpPost(context, "http://api.feedapp.example", postData);
                    if (StringChecks.isNullOrEmpty(response))
                        break;

                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            JSONObject dataNode = json.getJSONObject("data");
                            JSONArray items = dataNode.optJSONArray("items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    users.put(items.getJSONObject(i));
                                }

                                // Compared with perPage, which is also 20; for example, 20 items
                                // asks for the next page and 13 ends the loop.
                                if (items.length() >= perPage)
                                    page++;
                                else
                                    break;
                            } else
                                break;

                        } else
                            break;
                    } catch (Exception ex) {
                        break;
                    }
                }

                return users;
            }

            protected void onPostExecute(JSONArray users) {
                showRecommendUsers(users);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An empty result removes the header. Otherwise a strip 90 dp tall (180 px at density 2) gets
     * one inflated item per user and is set as the adapter header.
     */
    private void showRecommendUsers(JSONArray users) {
        if (users == null || users.length() == 0) {
            mediaAdapter.setHeaderView(null, recyclerView);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.recommend_list_layout, null);

            float density = context.getResources().getDisplayMetrics().density;
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (90 * density)));

            LinearLayout layoutUsers = (LinearLayout) layout.getChildAt(0);
            // Drops any children the inflated layout already holds, so only fetched users appear.
            layoutUsers.removeAllViews();

            for (int i = 0; i < users.length(); i++) {
                View view = inflater.inflate(R.layout.rec_user, null);
                layoutUsers.addView(view);

                JSONObject json = users.optJSONObject(i);
                TextView textView = view.findViewById(R.id.rec_nick);
                textView.setText(json.optString("realname"));

                ImageView imgAvatar = view.findViewById(R.id.rec_avatar);

                String avatarUrl = json.optString("realavatar");
                if (StringChecks.isNullOrEmpty(avatarUrl)) {
                    imgAvatar.setImageResource(R.drawable.default_avatar);
                } else {
                    com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                            .displayer(new AvatarDisplayOptions())
                            .cacheOnDisk(true).cacheInMemory(true)
                            .showImageOnFail(R.drawable.default_avatar)
                            .considerExifParams(true).build();

                    imgAvatar.setTag(avatarUrl);
                    ImageLoader.getInstance().displayImage(avatarUrl, imgAvatar, options);
                }

                // The item tag is the uid, so onUserClickListener opens that user's page. The add
                // button gets the same uid String, which onFollowClickListener treats as a direct
                // follow.
                view.setTag(json.optString("uid"));      // 点击查看用户的 ID
                view.findViewById(R.id.rec_add).setOnClickListener(onFollowClickListener);
                view.findViewById(R.id.rec_add).setTag(json.optString("uid"));

                view.setOnClickListener(onUserClickListener);
            }

            mediaAdapter.setHeaderView(layout, recyclerView);
        }
    }

    /**
     * Sends a delete with the row's media id, author uid and type. On success the row is removed
     * from the list; a reply that fails to parse is only printed, with no message shown.
     */
    private void deleteMedia(final int position) {
        final MediaBean media = mediaList.get(position);

        new AsyncTask<String, String, String>() {

            protected void onPreExecute() {
                ((BaseActivity)context).showProgress(R.string.loading);
            }

            @Override
            protected String doInBackground(String... params) {
                Map<String, String> postData = new TreeMap<String, String>();
                postData.put("service", "App.Media.Delete");
                postData.put("media_id", media.getMediaId());
                postData.put("uid", media.getUid());
                postData.put("type", media.getType());
                return HttpUtil.httpPost(context, "http://api.feedapp.example", postData);
            }

            protected void onPostExecute(String data)
            {
                ((BaseActivity)context).dismissProgress();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        // Removes by the position captured when the confirmation dialog opened.
                        mediaList.remove(position);
                        mediaAdapter.notifyDataSetChanged();

                        showToast("删除成功");
                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
