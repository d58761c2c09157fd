/*
 * Shows one post with its author, text, images and a paged list of hot and normal comments, and
 * lets the user comment, reply, like, follow, collect, report or delete. onCreate reads the
 * intent, fetches the full post in a background task, then bindMedia fills the header and
 * loadComments fetches the first comment page, with later pages pulled through the refresher's
 * load-more. The media field, the page counter, replyTarget and the two comment lists are shared
 * by every handler. Each server call is an AsyncTask on the thread pool that posts a form through
 * HttpUtil.httpPost and compares the reply's "ret" with SUCCESS_CODE.
 */
package com.jallaria.quan.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.CommentBean;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The header views are bound once in bindViews, and bindMedia can re-fill them any number of
 * times. The comment rows are rebuilt from scratch whenever loadComments runs with refresh set.
 */
public class MediaActivity extends BaseActivity {
    private MediaBean media;
    private UserStorage accountManager;
    private View sendButton;
    private EditText commentInput;
    /**
     * Set from the "input" extra and cleared the first time showComments runs, so the keyboard
     * opens at most once, after the first comment page arrives.
     */
    private boolean pendingInputFocus;
    private LinearLayout commentLayout,  hotLayout, normalLayout;
    ImageView commentIcon;
    ImageView shareIcon;
    private XRefreshView refresher;
    private DisplayImageOptions avatarOptions;
    private ImageView followButton;
    ImageView avatarImage;
    ImageView likeIcon;
    TextView nickText;
    TextView timeText;
    TextView contentText;
    TextView likeCountText;
    TextView commentCountText;
    LinearLayout imageLayout;
    TextView deleteText;
    private ImageView bigVIcon;

    /**
     * Read only for the initial App.Media.Get request. Later requests send media.getType() from
     * the loaded post instead.
     */
    private String mediaType;
    /**
     * Both lists hold beans in the same order as the rows added to hotLayout and normalLayout.
     * showComments sums their sizes to decide when paging is complete.
     */
    private List<CommentBean> hotComments = new ArrayList<CommentBean>();
    private List<CommentBean> normalComments = new ArrayList<CommentBean>();
    /**
     * This is the next page that load-more will request. It starts at 1 and rises by one after
     * each non-empty page. A refresh asks for page 1, resets this to 1, and then moves it to 2.
     */
    int page = 1;
    int perPage = 20;
    /**
     * Holds the refresher height from the previous layout pass, or 0 before the first pass. Each
     * pass compares the new height against it.
     */
    int listHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        initToolbar();
        sendButton = findViewById(R.id.send);
        commentInput = findViewById(R.id.edit);
        sendButton.setOnClickListener(sendClickListener);
        // Avatars are cached in memory and on disk, use the custom avatar displayer, honour EXIF
        // orientation, and fall back to default_avatar when loading fails.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();
        commentLayout = findViewById(R.id.comment_layout);
        hotLayout = findViewById(R.id.hot_layout);
        normalLayout = findViewById(R.id.normal_layout);
        refresher = findViewById(R.id.refresher);
        // Keeps the header pinned for 1000 ms. The header can be dragged at most a quarter of the
        // screen height, so a 1920 px screen allows 480 px.
        refresher.setPinnedTime(1000);
        refresher.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
        refresher.setCustomHeaderView(new RefreshHeaderView(this));
        // Pull-to-refresh is off and only load-more is on, so the list grows downward page by
        // page.
        refresher.setPullRefreshEnable(false);
        refresher.setPullLoadEnable(true);
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onLoadMore(boolean isSilence) {
                // until the post has loaded there is no id to page its comments by
                if (media != null) {
                    loadComments(false);
                }
            }
        });
        // This listener fires on every layout pass for as long as the activity lives.
        refresher.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // the view grew taller (e.g. the keyboard closed): drop the reply target
                if (listHeight != 0) {
                    // A taller view than last time means something that was taking space has gone.
                    // For example, 900 px growing to 1500 px clears the pending reply.
                    if (refresher.getHeight() > listHeight) {
                        replyTarget = null;
                        commentInput.setHint("发表您的评论");
                    }
                }
                // The height is stored on every pass, so the next comparison is against the most
                // recent layout and not the first one.
                listHeight = refresher.getHeight();
            }
        });
        ((TextView) findViewById(R.id.toolbar_center_title)).setText(R.string.title_activity_media);
        accountManager = new UserStorage(this);
        // The post passed in the intent under "data" is only a placeholder. It is replaced once
        // the server copy arrives.
        media = getIntent().getParcelableExtra("data");
        String id = getIntent().getStringExtra("id");
        mediaType = getIntent().getStringExtra("type");
        // When no id extra is given, the intent must carry the post under "data", because its id
        // is read from it here.
        if (StringChecks.isNullOrEmpty(id))
            id = media.getMediaId();
        // The id is copied into a final local so the anonymous task below can capture it.
        final String mediaId = id;
        pendingInputFocus = getIntent().getBooleanExtra("input", false);
        // bindViews must run before bindMedia, which fills the views bound here.
        bindViews();

        // Fetches the full post. Its success path is the only place where the first comment page
        // is requested.
        new AsyncTask<String, Object, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog stays up until handleResult dismisses it, whatever the
                // outcome.
                showProgress(R.string.loading);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                dismissProgress();
                // An empty reply only shows the network error. The activity stays open and still
                // shows whatever the intent provided.
                if (StringChecks.isNullOrEmpty(result)) {
                    showToast(R.string.network_err);
                    return;
                }
                try {
                    JSONObject jobject = new JSONObject(result);
                    // A reply the server rejects shows its message and closes the activity,
                    // because there is no post to show.
                    if (jobject.getInt("ret") != HttpUtil.SUCCESS_CODE) {
                        showToast(jobject.getString("msg"));
                        finish();
                        return;
                    }
                    // The fresh server copy replaces the field first, so that bindMedia and
                    // loadComments both read the new type, id and flags.
                    media = new MediaBean(jobject.getJSONObject("data"));
                    bindMedia();
                    loadComments(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
            }

            // Sends the id and type from the intent, with fixed paging values of page 1 and
            // perpage 10.
            protected String fetch(String... params) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("service", "App.Media.Get");
                data.put("media_id", mediaId);
                data.put("type", mediaType);
                data.put("page", "1");
                data.put("perpage", "10");
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A focus value of "0" shows the follow icon, and any other value shows the unfollow icon.
     * followUser writes "0" or "1" back into it.
     */
    private void updateFollowIcon() {
        if (media.getFocus().equals("0")) {
            followButton.setImageResource(R.drawable.follow);
        } else {
            followButton.setImageResource(R.drawable.unfollow);
        }
    }

    /**
     * Posts a new comment, or a reply when replyTarget is set. Users who are not logged in go to
     * LoginActivity and nothing is sent.
     */
    private void sendComment(final String content) {
        if (!accountManager.loadProfile().isLoggedIn()) {
            startActivity(new Intent(MediaActivity.this, LoginActivity.class));
            return;
        }

        // This local snapshot is what the background request reads for the post's id and type.
        final MediaBean media = this.media;
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String fetch(String... params) {
                Map<String, String> data = new TreeMap<String, String>();
                data.put("service", "App.Mediacomment.Insert");
                data.put("uid", accountManager.loadProfile().getUid());
                data.put("media_id", media.getMediaId());
                // bid is the id of the comment being answered. When there is no reply target, it
                // is the post author's uid.
                data.put("bid", replyTarget == null ? MediaActivity.this.media.getUid() : replyTarget.getMediaCommentId());
                data.put("content", content);
                data.put("type", media.getType());
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            protected void handleResult(String result) {
                dismissProgress();
                try {
                    JSONObject jobject = new JSONObject(result);
                    if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        // A refresh reload rebuilds both lists from page 1, so the new comment
                        // appears without duplicating rows already shown.
                        loadComments(true);
                        showToast("操作成功");
                        replyTarget = null;
                        hideKeyboard();
                        commentInput.setText("");
                        // The listener is added now but runs after the reloaded list lays out. It
                        // then removes itself so the scroll happens once.
                        commentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // scroll once, after the layout that follows this comment
                                commentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                int[] outputLocation = new int[2];
                                commentLayout.getLocationOnScreen(outputLocation);
                                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                                System.out.println("okokok " + outputLocation[0] + " " + outputLocation[1] + " " + screenHeight);
                                // Scrolls only when the comment block starts below the screen
                                // bottom. It scrolls by that overshoot plus 200 dp. For example, a
                                // top of 2100 px on a 1920 px screen at density 3 gives 180 + 600
                                // = 780 px.
                                if (outputLocation[1] > screenHeight) {
                                    int delta = outputLocation[1] - screenHeight + (int) (200 * (getResources().getDisplayMetrics().density));
                                    XScrollView scrollView = findViewById(R.id.swipe_target);
                                    scrollView.smoothScrollBy(0, delta);
                                }
                            }
                        });
                        // The broadcast tells other screens listening for this action that the
                        // post changed.
                        sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
                    } else {
                        showToast(jobject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Loads one comment page and hands it to showComments. With refresh set it asks for page 1 and
     * the views are rebuilt; otherwise it asks for the current page. No progress dialog is shown,
     * and failures are only logged or, when the server rejects the call, shown as its message.
     */
    private void loadComments(final boolean refresh) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String fetch(String... params) {
                Map<String, String> data = new TreeMap<String, String>();
                data.put("service", "App.Mediacomment.GetList");
                data.put("media_id", media.getMediaId());
                data.put("type", media.getType());
                // The page number and page size go out as decimal strings, because the form map
                // holds only strings.
                data.put("page", (refresh ? 1 : page) + "");
                data.put("perpage", perPage + "");
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }

            @Override
            protected void onPreExecute() {}

            protected void handleResult(String result) {
                try {
                    JSONObject jobject = new JSONObject(result);
                    if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        showComments(jobject.getJSONObject("data"), refresh);
                    } else {
                        showToast(jobject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renders one comment page into the two layouts and updates the load-more state. The page
     * counter moves only when the page has comments.
     */
    private void showComments(JSONObject object, boolean refresh) {
        JSONArray hots = object.optJSONArray("hot");
        JSONArray normals = object.optJSONArray("items");
        // The comment count in the header and the post's stored count both take the server's
        // total, so they stay in step after each reload.
        commentCountText.setText(String.valueOf(object.optInt("total")));
        if (media != null) {
            media.setComment(object.optInt("total"));
        }
        if (refresh) {
            hotLayout.removeAllViews();
            normalLayout.removeAllViews();
            hotComments.clear();
            normalComments.clear();
            page = 1;
        }
        if (pendingInputFocus) {
            pendingInputFocus = false;
            // Posting defers the keyboard toggle to a later message on the main thread, after the
            // current one finishes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    toggleKeyboard(commentInput);
                }
            });
        }

        findViewById(R.id.no_comment).setVisibility(View.GONE);
        // An empty page ends paging. Only on page 1 does it also hide the list and show the
        // no-comment view, so an empty later page leaves earlier rows in place.
        if (hots.length() == 0 && normals.length() == 0) {
            if (page == 1) {
                commentLayout.setVisibility(View.GONE);
                findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
            }
            refresher.setLoadComplete(true);
            return;
        }
        commentLayout.setVisibility(View.VISIBLE);
        if (hots.length() > 0) {
            addCommentViews(hotLayout, hots, hotComments);
            hotLayout.setVisibility(View.VISIBLE);
        } else {
            hotLayout.setVisibility(View.GONE);
        }
        if (normals.length() > 0) {
            addCommentViews(normalLayout, normals, normalComments);
            normalLayout.setVisibility(View.VISIBLE);
        } else {
            normalLayout.setVisibility(View.GONE);
        }
        // Paging ends once the hot and normal rows together reach the total. For example, with a
        // total of 45 and 20 per page, 40 rows after two pages keeps load-more on, and the third
        // page's 5 rows ends it.
        if (hotComments.size() + normalComments.size() >= object.optInt("total")) {
            refresher.setLoadComplete(true);
        } else {
            refresher.setLoadComplete(false);
        }
        // remove the last child view of the final comment item
        if (normalComments.size() > 0) {
            ViewGroup parent = (ViewGroup) normalLayout.getChildAt(normalLayout.getChildCount() - 1);
            parent.removeViewAt(parent.getChildCount() - 1);
        } else {
            ViewGroup parent = (ViewGroup) hotLayout.getChildAt(hotLayout.getChildCount() - 1);
            parent.removeViewAt(parent.getChildCount() - 1);
        }
        // Runs only for non-empty pages, so the next load-more asks for the following page.
        page++;
    }

    /**
     * Inflates one row per JSON item, appends it to the container, and appends its bean to the
     * list in the same order.
     */
    private void addCommentViews(LinearLayout container, JSONArray items, List<CommentBean> comments) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < items.length(); ++i) {
            final CommentBean bean = new CommentBean(items.optJSONObject(i));
            comments.add(bean);
            View view = inflater.inflate(R.layout.comment_item_layout, null);
            ImageView avatar = view.findViewById(R.id.avatar);
            if (StringChecks.isNullOrEmpty(bean.getAvatar())) {
                avatar.setImageResource(R.drawable.default_avatar);
            } else {
                ImageLoader.getInstance().displayImage(bean.getAvatar(), avatar, avatarOptions);
            }
            ((TextView) view.findViewById(R.id.nick)).setText(bean.getRealName());
            ((TextView) view.findViewById(R.id.content)).setText(bean.getContent());
            // Server dates are parsed as "yyyy-MM-dd HH:mm:ss" and re-rendered by DateFormatter
            // with a minute-precision fallback format. If parsing fails, the raw server string is
            // shown.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormatter formatter = new DateFormatter().setContext(this).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
            String date = bean.getDate();
            try {
                date = formatter.format(df.parse(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(R.id.comment_time)).setText(date);
            // The like icon carries the bean so that likeCommentClickListener can read the comment
            // id and current state.
            view.findViewById(R.id.like).setTag(bean);
            // A state of 0 means the user has not liked the comment yet.
            if (bean.getState() == 0) {
                ((ImageView) view.findViewById(R.id.like)).setImageResource(R.drawable.icon_like);
            } else {
                ((ImageView) view.findViewById(R.id.like)).setImageResource(R.drawable.icon_liked);
            }
            view.findViewById(R.id.like).setOnClickListener(likeCommentClickListener);
            ((TextView) view.findViewById(R.id.count)).setText(String.valueOf(bean.getApproval()));
            container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(commentClickListener);
            // The row's tag is the bean that commentClickListener reads to choose between delete
            // and reply.
            view.setTag(bean);
        }
        container.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The input is trimmed, so input made only of whitespace is rejected like empty input.
            String content = commentInput.getText().toString().trim();
            if (StringChecks.isNullOrEmpty(content)) {
                showToast("请输入评论内容");
                return;
            }
            sendComment(content);
        }
    };

    /**
     * Asks logged-in users to confirm deleting their own comments and starts a reply for anyone
     * else's. The bean comes from the row's tag.
     */
    View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CommentBean bean = (CommentBean) v.getTag();
            if (!accountManager.loadProfile().isLoggedIn()) {
                startActivity(new Intent(MediaActivity.this, LoginActivity.class));
                return;
            }

            if (bean.getUid().equals(accountManager.loadProfile().getUid())) {
                new android.support.v7.app.AlertDialog.Builder(MediaActivity.this).setMessage("确认删除自己发的评论吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(bean);
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                setReplyTarget(bean);
            }
        }
    };

    /**
     * A null value means the next comment goes to the post itself. It is set by setReplyTarget and
     * cleared after a successful send or when the view grows taller.
     */
    private CommentBean replyTarget = null;

    /**
     * The hint shows the target's name. The input is focused before the keyboard is toggled so the
     * keyboard attaches to it.
     */
    private void setReplyTarget(CommentBean bean) {
        replyTarget = bean;
        commentInput.setHint("回复" + bean.getRealName() + "：");
        commentInput.requestFocus();
        toggleKeyboard(commentInput);
    }

    /**
     * Deletes one comment. On success it reloads the comment list from page 1 and broadcasts the
     * change.
     */
    private void deleteComment(final CommentBean bean) {
        new AsyncTask<String, Object, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            protected String fetch(String... params) {
                Map<String, String> data = new TreeMap<String, String>();
                data.put("service", "App.Mediacomment.Delete");
                data.put("mediacomment_id", bean.getMediaCommentId());
                data.put("type", media.getType());
                data.put("media_id", media.getMediaId());
                data.put("uid", accountManager.loadProfile().getUid());
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            protected void handleResult(String result) {
                dismissProgress();
                try {
                    JSONObject jobject = new JSONObject(result);
                    if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        showToast("删除成功");
                        loadComments(true);
                        sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
                    } else {
                        showToast(jobject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Likes or unlikes a comment for a logged-in user. The list is then reloaded from page 1
     * rather than patched in place.
     */
    View.OnClickListener likeCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                startActivity(new Intent(MediaActivity.this, LoginActivity.class));
                return;
            }
            final CommentBean commentBean = (CommentBean) v.getTag();
            new AsyncTask<String, Object, Object>() {
                @Override
                protected Object doInBackground(String[] params) {
                    return fetch(params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    handleResult((String) o);
                }

                protected String fetch(String... params) {
                    Map<String, String> data = new TreeMap<String, String>();
                    data.put("service", "App.Mediacommentapproval.Approval");
                    data.put("media_id", media.getMediaId());
                    data.put("mediacomment_id", commentBean.getMediaCommentId());
                    data.put("uid", accountManager.loadProfile().getUid());
                    data.put("type", media.getType());
                    // The behaviour flips the current state, so a state of 0 sends 1 to like and a
                    // state of 1 sends 0 to unlike.
                    data.put("behavior", Integer.toString(1 - commentBean.getState()));
                    return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
                }

                @Override
                protected void onPreExecute() {
                    showProgress(R.string.loading);
                }

                protected void handleResult(String result) {
                    dismissProgress();
                    try {
                        JSONObject jobject = new JSONObject(result);
                        if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            loadComments(true);
                        } else {
                            showToast(jobject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    /**
     * Following is sent at once, but unfollowing asks for confirmation first. Both paths require a
     * logged-in user.
     */
    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                startActivity(new Intent(MediaActivity.this, LoginActivity.class));
                return;
            }
            final MediaBean media = MediaActivity.this.media;
            // A focus value of "0" gives behaviour 1 to follow. Any other value gives behaviour 0
            // to unfollow.
            final int behavior = media.getFocus().equals("0") ? 1 : 0;
            if (behavior == 0) {
                new AlertDialog.Builder(MediaActivity.this).setTitle("确认不关注此人？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        followUser(media, behavior);
                    }
                }).create().show();
            } else {
                followUser(media, behavior);

            }
        }
    };

    /**
     * Sends the follow or unfollow request for the post's author. On success it stores the
     * behaviour as the new focus string, so the next click flips it back.
     */
    private void followUser(final MediaBean media, final int behavior) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // An empty reply, a rejected call, or a parse failure all end at the generic
                // network error. Only success returns early.
                if (!StringChecks.isNullOrEmpty(result)) {
                    try {
                        JSONObject jobject = new JSONObject(result);
                        if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            MediaActivity.this.media.setFocus(String.valueOf(behavior));
                            updateFollowIcon();
                            sendBroadcast(new Intent(BroadcastActions.followChangeAction));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToast(R.string.network_err);
            }

            protected String fetch(String... params) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("service", "App.Fansystems.Focus");
                data.put("uid", accountManager.loadProfile().getUid());
                data.put("focus_uid", media.getUid());
                data.put("behavior", String.valueOf(behavior));
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the header views once and wires the follow button. The other header listeners are
     * set in bindMedia, which needs the loaded post.
     */
    private void bindViews() {
        avatarImage = findViewById(R.id.avatar);
        likeIcon = findViewById(R.id.like_icon);
        commentIcon = findViewById(R.id.comment_icon);
        shareIcon = findViewById(R.id.share_icon);
        nickText = findViewById(R.id.nick);
        timeText = findViewById(R.id.time);
        contentText = findViewById(R.id.content);
        likeCountText = findViewById(R.id.like_count);
        commentCountText = findViewById(R.id.comment_count);
        imageLayout = findViewById(R.id.image_layout);
        deleteText = findViewById(R.id.delete);
        followButton = findViewById(R.id.follow);
        followButton.setOnClickListener(followClickListener);
        bigVIcon = findViewById(R.id.v);
    }

    /**
     * Fills the header from the current post. It runs after the first load and again after each
     * like toggle, so every step here must cope with running more than once.
     */
    private void bindMedia() {
        // A status of 0 hides the badge. A status of 1 shows one badge drawable, and any other
        // number shows the other.
        int userStatus = Integer.parseInt(media.getUserStatus());
        if (userStatus == 0)
            bigVIcon.setVisibility(View.GONE);
        else {
            bigVIcon.setVisibility(View.VISIBLE);
            if (userStatus == 1)
                bigVIcon.setImageResource(R.drawable.big_v1);
            else
                bigVIcon.setImageResource(R.drawable.big_v2);
        }

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaActivity.this, ShareActivity.class);
                intent.putExtra("media", media);
                startActivity(intent);
            }
        });
        if (StringChecks.isNullOrEmpty(media.getContent())) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
        }
        contentText.setText(media.getContent());
        if (StringChecks.isNullOrEmpty(media.getImg())) {
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            // showImages skips rebuilding when the same image string is already shown. This keeps
            // a re-bind from reloading the images.
            showImages(imageLayout, media.getImg());
        }
        likeCountText.setText(Integer.toString(media.getApproval()));
        commentCountText.setText(Integer.toString(media.getComment()));

        if (StringChecks.isNullOrEmpty(media.getRealAvatar())) {
            avatarImage.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(media.getRealAvatar(), avatarImage, avatarOptions);
        }
        avatarImage.setOnClickListener(avatarClickListener);
        // The avatar listener reads the author's uid from this tag.
        avatarImage.setTag(media.getUid());

        timeText.setText(media.getDate());
        nickText.setText(media.getRealName());
        likeIcon.setOnClickListener(likeMediaClickListener);
        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentInput.requestFocus();
                toggleKeyboard(commentInput);
            }
        });
        // A zstate of 0 means the post is not liked yet, and likeMediaClickListener flips it.
        if (media.getZstate() == 0) {
            likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            likeIcon.setImageResource(R.drawable.icon_liked);
        }
        UserProfile profile = accountManager.loadProfile();
        // The delete action is shown only when the logged-in user wrote the post.
        if (profile.isLoggedIn() && media.getUid().equals(profile.getUid())) {
            deleteText.setVisibility(View.VISIBLE);
            deleteText.setOnClickListener(deleteClickListener);
        } else {
            deleteText.setVisibility(View.GONE);
        }
        // The main content stays hidden until a post has been bound.
        findViewById(R.id.all_layout).setVisibility(View.VISIBLE);

        updateFollowIcon();
        // The options menu may not exist yet. In that case onCreateOptionsMenu sets the title
        // later.
        updateCollectMenu();
    }

    /**
     * Likes or unlikes the post. On success it updates the local like state and count and re-binds
     * the header, with no reload from the server.
     */
    View.OnClickListener likeMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                startActivity(new Intent(MediaActivity.this, LoginActivity.class));
                return;
            }

            final MediaBean media = MediaActivity.this.media;
            new AsyncTask<String, Object, Object>() {
                @Override
                protected Object doInBackground(String[] params) {
                    return fetch(params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    handleResult((String) o);
                }

                protected String fetch(String... params) {
                    Map<String, String> data = new TreeMap<String, String>();
                    data.put("service", "App.Mediaapproval.Approval");
                    data.put("media_id", media.getMediaId());
                    data.put("type", media.getType());
                    data.put("uid", accountManager.loadProfile().getUid());
                    data.put("behavior", Integer.toString(1 - media.getZstate()));
                    return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
                }

                @Override
                protected void onPreExecute() {
                    showProgress(R.string.loading);
                }

                protected void handleResult(String result) {
                    dismissProgress();
                    try {
                        JSONObject jobject = new JSONObject(result);
                        if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            // The state flips and the count follows it. For example, zstate 0 with
                            // 7 approvals becomes zstate 1 with 8.
                            media.setZstate(String.valueOf(1 - media.getZstate()));
                            if (media.getZstate() == 1) {
                                media.setApproval(media.getApproval() + 1);
                            } else {
                                media.setApproval(media.getApproval() - 1);
                            }
                            bindMedia();
                            sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
                        } else {
                            showToast(jobject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Renders the comma-separated image URLs, either as one large image or as a grid of three per
     * row. The layout's tag remembers the last string, so a repeat call does nothing.
     */
    private void showImages(LinearLayout linearLayout, String img) {
        final Context context = getApplicationContext();
        if (linearLayout.getTag() != null && linearLayout.getTag().equals(img))
            return;
        linearLayout.setTag(img);
        String[] images = img.split("\\,");
        linearLayout.removeAllViews();
        if (images.length == 1) {
            final ImageView image = new ImageView(context);
            linearLayout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageLoader.getInstance().loadImage(images[0], new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    int height = context.getResources().getDisplayMetrics().heightPixels;
                    int width = context.getResources().getDisplayMetrics().widthPixels;
                    // The image is treated as tall when height/width exceeds 2/3. An image of
                    // 1200×600 gives 1800 against 2400, which is not tall, so it falls to the
                    // full-width branch.
                    if (loadedImage.getHeight() * 3 > loadedImage.getWidth() * 2) {
                        // When the image is proportionally taller than the screen, only its top
                        // part is kept, at most 200 dp high. For example, 1000×3000 on a 1080×1920
                        // screen at density 3 crops to 1000×600.
                        if (loadedImage.getHeight() * width > loadedImage.getWidth() * height) {
                            image.setImageBitmap(Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), Math.min(loadedImage.getHeight(), (int) (200 * (context.getResources().getDisplayMetrics().density)))));
                        } else {
                            // Images that are tall but not taller than the screen are scaled to
                            // fit within a 200 dp maximum height.
                            image.setMaxHeight((int) (200 * (context.getResources().getDisplayMetrics().density)));
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            image.setImageBitmap(loadedImage);
                        }
                    } else {
                        // Wide images stretch to the full width, and the view's height follows the
                        // bitmap's proportions.
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        image.setAdjustViewBounds(true);
                        image.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            });
            // The preview is bound with index 0 and the whole URL array.
            PreviewActivity.bindPreview(this, 0, image, images);
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            int padding8dp = (int) (8 * density);
            int padding56dp = (int) (56 * density);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // Each cell is square, with sides of a third of the width left after 56 dp of insets.
            // For example, 1080 px at density 3 gives (1080 − 168) / 3 = 304 px.
            int imageWidth = (width - padding56dp) / 3;

            for (int j = 0; j < images.length; j += 3) {
                LinearLayout innerLayout = new LinearLayout(context);
                innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int k = 0; k < 3; ++k) {
                    ImageView image = new ImageView(context);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                    // Only the middle cell gets side margins, which puts an 8 dp gap between the
                    // three columns.
                    if (k == 1) {
                        layoutParams.rightMargin = padding8dp;
                        layoutParams.leftMargin = padding8dp;
                    }
                    innerLayout.addView(image, layoutParams);
                    // Trailing cells in the last row are kept but hidden, so the columns stay
                    // aligned. For example, 5 images give a second row showing cells 3 and 4, with
                    // cell 5 hidden.
                    if (j + k >= images.length) {
                        image.setVisibility(View.INVISIBLE);
                    } else {
                        image.setVisibility(View.VISIBLE);
                        PreviewActivity.bindPreview(this, j + k, image, images);
                        ImageLoader.getInstance().displayImage(images[j + k], image);
                    }
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = padding8dp;
                linearLayout.addView(innerLayout, layoutParams);
            }
        }
    }

    /**
     * This listener is attached only when the logged-in user owns the post, and it deletes the
     * post after confirmation.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new android.support.v7.app.AlertDialog.Builder(MediaActivity.this).setMessage("确认删除您发布的内容？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteMedia();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    };

    View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MediaActivity.this, UserPageActivity.class);
            intent.putExtra("uid", ((String) v.getTag()));
            startActivity(intent);
        }
    };

    /**
     * Deletes the post. On success it broadcasts the change and closes the activity.
     */
    private void deleteMedia() {
        final MediaBean media = this.media;
        new AsyncTask<String, Object, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            protected String fetch(String... params) {
                Map<String, String> data = new TreeMap<String, String>();
                data.put("service", "App.Media.Delete");
                data.put("media_id", media.getMediaId());
                data.put("type", media.getType());
                data.put("uid", accountManager.loadProfile().getUid());
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            protected void handleResult(String result) {
                dismissProgress();
                try {
                    JSONObject jobject = new JSONObject(result);
                    if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
                        finish();
                        showToast("删除成功");
                    } else {
                        showToast(jobject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both submenu items share this listener, which dispatches on the item id: collect for the
     * collect item, report for anything else.
     */
    MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // until the post has loaded there is nothing to collect or report
            if (media == null)
                return false;
            if (item.getItemId() == R.id.collect)
                collect(null);
            else
                report(null);
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        // The menu's first item must have a submenu with at least two entries. The first is the
        // collect entry, whose title updateCollectMenu changes.
        menu.getItem(0).getSubMenu().getItem(0).setOnMenuItemClickListener(menuItemClickListener);
        menu.getItem(0).getSubMenu().getItem(1).setOnMenuItemClickListener(menuItemClickListener);
        // The post may already be loaded when the menu is built, so the collect title is set here
        // as well.
        updateCollectMenu();
        return true;
    }

    /**
     * This is safe to call before the post or the menu exists. Whichever of bindMedia and
     * onCreateOptionsMenu runs second sets the correct title.
     */
    private void updateCollectMenu() {
        if (media == null || toolbar.getMenu().size() == 0)
            return;
        if (media.getCollect() == 0)
            toolbar.getMenu().getItem(0).getSubMenu().getItem(0).setTitle("收藏");
        else
            toolbar.getMenu().getItem(0).getSubMenu().getItem(0).setTitle("取消收藏");
    }

    /**
     * Toggles whether the post is collected, sending its content and image string with the
     * request. The v parameter is not read.
     */
    public void collect(View v) {
        if (!accountManager.loadProfile().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String[] params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected String fetch(String... params) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("service", "App.Listed.Listed");
                data.put("tid", media.getMediaId());
                data.put("type", media.getType());
                // A collect value of 0 sends 1 to collect, and any other value sends 0 to remove
                // it.
                data.put("behavior", media.getCollect()==0?"1":"0");
                data.put("content", media.getContent());
                data.put("img", media.getImg());
                return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                if (!StringChecks.isNullOrEmpty(result)) {
                    try {
                        JSONObject jobject = new JSONObject(result);
                        if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            // The local flag and the menu title change only after the server
                            // accepts the call.
                            if (media.getCollect() == 0) {
                                showToast("收藏成功");
                                media.setCollect(1);
                            } else {
                                media.setCollect(0);
                                showToast("取消收藏成功");
                            }
                            updateCollectMenu();
                        } else {
                            showToast(jobject.getString("msg"));
                        }
                        // A rejected call returns after showing the server's message. Only an
                        // empty reply or a parse failure reaches the generic network error.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToast(R.string.network_err);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for confirmation, then sends the post id to the report service. The dialog is dismissed
     * as soon as the request starts, not when it finishes.
     */
    public void report(View v) {
        new android.support.v7.app.AlertDialog.Builder(this).setTitle("确认举报这个帖子吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String[] params) {
                        return fetch(params);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        handleResult(s);
                    }

                    protected String fetch(String... params) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("service", "App.Report.Report");
                        data.put("tid", media.getMediaId());
                        return HttpUtil.httpPost(MediaActivity.this, "http://api.media-app.example", data);
                    }

                    protected void handleResult(String result) {
                        super.onPostExecute(result);
                        if (!StringChecks.isNullOrEmpty(result)) {
                            try {
                                JSONObject jobject = new JSONObject(result);
                                if (jobject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                    showToast("举报成功，我们会在24小时内做处理");
                                } else {
                                    showToast(jobject.getString("msg"));
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        showToast(R.string.network_err);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        }).create().show();
    }
}
