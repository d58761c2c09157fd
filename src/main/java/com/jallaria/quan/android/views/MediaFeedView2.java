/*
 * Shows a list of media posts in a recycler view and connects each row action to either a network
 * request or another screen. The constructor hands the shared mediaList to a MediaAdapter and
 * registers six click listeners, and showData refills that list and switches the empty-state text.
 * Follow, like and delete first send logged-out users to LoginActivity, then post a service
 * request on the thread pool and read the JSON reply on the main thread. A follow reloads the
 * whole feed, a like edits one row in place, and a delete removes one row. Open, comment and
 * avatar taps only start activities.
 */
package com.jallaria.quan.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;

import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.MediaActivity;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.adapters.MediaAdapter;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.StringChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MediaFeedView2 extends BaseListView {

    private MediaAdapter adapter;
    /**
     * The adapter is built over this same list object, so showData refills it in place instead of
     * replacing it, and the listeners look rows up here by adapter position.
     */
    private List<MediaBean> mediaList = new ArrayList<>();

    public MediaFeedView2(Context context) {
        super(context);
        adapter = new MediaAdapter(context, mediaList);
        // Each listener expects a different tag on the clicked view: a MediaBean for follow, an
        // Integer position for like, delete, open and comment, and a uid String for the avatar.
        adapter.setLikeListener(approveClickListener);
        adapter.setDeleteListener(deleteClickListener);
        adapter.setItemClickListener(openMediaListener);
        adapter.setCommentListener(editMediaListener);
        adapter.setFollowListener(followClickListener);
        adapter.setAvatarListener(openUserPageListener);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void load() {

    }

    @Override
    public void setHighlightKeyword(String keyword) {
        adapter.setKeyword(keyword);

    }

    @Override
    public void showData(List data) {
        // Clearing and refilling keeps the list instance the adapter holds, so
        // notifyDataSetChanged redraws the new contents.
        mediaList.clear();
        for (int i = 0; i < data.size(); i++) {
            // The raw list is cast element by element, so any element that is not a MediaBean
            // throws ClassCastException partway through the copy.
            mediaList.add((MediaBean) data.get(i));
        }
        adapter.notifyDataSetChanged();
        // With zero items the refresh view is hidden and the no-data text is shown; any other
        // count reverses both.
        if (data.size() == 0) {
            refreshView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.GONE);
        }

    }

    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            final MediaBean item = (MediaBean) v.getTag();
            // A focus of "0" means the author is not followed, so behavior 1 asks for a follow;
            // every other value gives 0, which asks for an unfollow.
            final int behavior = item.getFocus().equals("0") ? 1 : 0;
            // Unfollowing asks for confirmation first
            if (behavior == 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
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
                                toggleFollow(item, behavior);
                            }
                        });
                dialog.create().show();
            } else {
                toggleFollow(item, behavior);
            }
        }
    };


    /**
     * Unlike the like and delete actions, this shows no progress dialog and does not patch the
     * row, because a successful reply triggers refresh() to reload the feed with the new follow
     * state.
     */
    private void toggleFollow(final MediaBean item, final int behavior) {
        // Passing an empty String[] as the params means doInBackground receives that String[], so
        // its (String[]) cast succeeds. The task runs on the shared thread pool rather than the
        // serial executor. The like and delete tasks below follow the same pattern.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return requestFollow((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onResult((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onResult(String result) {
                super.onPostExecute(result);
                // An empty or null body, a ret other than the success code, or a parse exception
                // all fall through to the network-error toast.
                if (!StringChecks.isNullOrEmpty(result)) {
                    try {
                        JSONObject res = new JSONObject(result);
                        if (res.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            refresh();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToast(R.string.network_err);
            }

            protected String requestFollow(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("service", "App.Fansystems.Focus");
                // uid is the logged-in account and focus_uid is the post's author, so the server
                // changes the follow relation between the two.
                params.put("uid", accountManager.loadProfile().getUid());
                params.put("focus_uid", item.getUid());
                params.put("behavior", String.valueOf(behavior));
                return HttpUtil.httpPost(context, "https://api.feedhost.example", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    OnClickListener openMediaListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position, used to pick the row from mediaList.
            int position = (Integer) v.getTag();
            Intent mediaIntent = new Intent(context, MediaActivity.class);
            MediaBean item = mediaList.get(position);
            mediaIntent.putExtra("id", item.getMediaId());
            mediaIntent.putExtra("type", item.getType());
            context.startActivity(mediaIntent);
        }
    };
    OnClickListener openUserPageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent userPageIntent = new Intent(context, UserPageActivity.class);
            userPageIntent.putExtra("uid", (String) v.getTag());
            context.startActivity(userPageIntent);
        }
    };

    /**
     * This opens the same MediaActivity as a row tap but adds input=true.
     */
    OnClickListener editMediaListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Intent mediaIntent = new Intent(context, MediaActivity.class);
            MediaBean item = mediaList.get(position);
            mediaIntent.putExtra("id", item.getMediaId());
            mediaIntent.putExtra("type", item.getType());
            mediaIntent.putExtra("input", true);
            context.startActivity(mediaIntent);
        }
    };

    OnClickListener approveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            // The position and bean are captured at click time, and the reply handler updates that
            // same bean and notifies that position.
            final int position = (Integer) v.getTag();
            final MediaBean mediaBean = mediaList.get(position);
            // The progress dialog and the later dismissal cast context to BaseActivity, so this
            // view must live inside one.
            new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    ((BaseActivity) context).showProgress(R.string.loading);
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    return requestApproval((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onResult((String) o);
                }

                protected void onResult(String s) {
                    ((BaseActivity) context).dismissProgress();
                    // Any parse failure, for example an empty body, lands in the catch and shows
                    // the network-error toast after the progress dialog has already been
                    // dismissed.
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            // The like state flips only after the server confirms. Example: zstate
                            // 0 with approval 5 sends behavior 1; on success zstate becomes 1 and
                            // approval becomes 6, and a second tap sends 0, giving back 0 and 5.
                            mediaBean.setZstate(String.valueOf(1 - mediaBean.getZstate()));
                            if (mediaBean.getZstate() == 1) {
                                mediaBean.setApproval(mediaBean.getApproval() + 1);
                            } else {
                                mediaBean.setApproval(mediaBean.getApproval() - 1);
                            }
                            adapter.notifyItemChanged(position);
                        } else {
                            // A non-success ret shows the server's msg text and leaves the row
                            // unchanged.
                            showMessage(json.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(R.string.network_err);
                    }
                }

                protected String requestApproval(String... strings) {
                    Map<String, String> params = new TreeMap<>();
                    params.put("service", "App.Mediaapproval.Approval");
                    params.put("media_id", mediaBean.getMediaId());
                    params.put("type", mediaBean.getType());
                    params.put("uid", accountManager.loadProfile().getUid());
                    // The behavior sent is the opposite of the current zstate. It is computed from
                    // the bean before the reply changes it, so the request and the local flip
                    // agree.
                    params.put("behavior", Integer.toString(1 - mediaBean.getZstate()));
                    return HttpUtil.httpPost(context, "https://api.feedhost.example", params);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    };

    OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            final int position = (Integer) v.getTag();
            // A confirmation dialog guards the delete, and its positive button dismisses the
            // dialog before starting the request.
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

    private void deleteMedia(final int position) {
        // The row is read before the request starts, so the request uses the bean that was at this
        // position when the user confirmed.
        final MediaBean item = mediaList.get(position);
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                ((BaseActivity) context).showProgress(R.string.loading);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return requestDelete((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onResult((String) o);
            }

            protected void onResult(String s) {
                ((BaseActivity) context).dismissProgress();
                try {
                    JSONObject json = new JSONObject(s);
                    // On success the row is removed locally by position instead of reloading the
                    // feed, and a confirmation message is shown.
                    if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        mediaList.remove(position);
                        adapter.removeItem(position);
                        showMessage("删除成功");
                    } else {
                        showMessage(json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
            }

            protected String requestDelete(String... params) {
                Map<String, String> requestParams = new TreeMap<>();
                requestParams.put("service", "App.Media.Delete");
                requestParams.put("media_id", item.getMediaId());
                // This request sends the post's own uid, whereas the follow and like requests send
                // the logged-in account's uid.
                requestParams.put("uid", item.getUid());
                requestParams.put("type", item.getType());
                return HttpUtil.httpPost(context, "https://api.feedhost.example", requestParams);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
