/*
 * Lists the signed-in user's fans page by page and lets each row be followed or unfollowed. Paging
 * works as in the message detail list: loadFans posts the request with the stored uid, bindFans
 * replaces the list after a pull or appends a page, and the isRefreshing, pageNumber and pulls
 * fields decide which page is requested and which replies are kept. A follow change goes through
 * setFollow. On success it broadcasts the change and reloads from page 1 through refreshFromStart.
 */
package com.jallaria.quan.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.FollowUserAdapter;
import com.jallaria.quan.android.adapters.UserInfo;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFanActivity extends BaseActivity {

    /**
     * Backing list handed to the adapter by reference. bindFans changes it in place and then
     * notifies the adapter.
     */
    private List<UserInfo> fans = new ArrayList<>();
    private UserStorage userSession;
    private XRefreshView refresher;
    private RecyclerView recyclerView;
    private FollowUserAdapter adapter;
    private int pageNumber = 1, pageSize = 20;
    private boolean isRefreshing = false;
    // pulls sent so far
    private int pulls = 0;

    /**
     * Each row button carries its UserInfo as the view tag. A behavior of 0 calls setFollow with
     * unfollow false at once, with no prompt. Any other value asks for confirmation first: only
     * the positive button unfollows, and the negative one just closes the dialog.
     */
    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final UserInfo user = (UserInfo) v.getTag();
            if (user.getBehavior() == 0) setFollow(user, false);
            else {
                new AlertDialog.Builder(MyFanActivity.this)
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
                                setFollow(user, true);
                            }
                        })
                        .create()
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfollow);
        initToolbar();
        // Supplies the current user's uid to every request through loadProfile.
        userSession = new UserStorage(this);
        ((TextView) findViewById(R.id.toolbar_center_title)).setText(R.string.title_activity_my_fan);

        refresher = findViewById(R.id.refresher);
        refresher.setCustomHeaderView(new RefreshHeaderView(this));
        refresher.setPinnedTime(1000);
        refresher.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);

        recyclerView = findViewById(R.id.swipe_target);
        refresher.setPullRefreshEnable(true);
        refresher.setPullLoadEnable(true);
        refresher.setAutoLoadMore(true);
        refresher.setPinnedTime(1000);
        refresher.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        adapter = new FollowUserAdapter(this, fans);
        adapter.setListType("fan");
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(this));
        adapter.setFollowListener(followClickListener);
        recyclerView.setAdapter(adapter);

        refresher.setHideFooterWhenComplete(true);
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                // Set before the delay so that the request built by loadFans counts as a pull. The
                // Runnable sets it again just before the call.
                isRefreshing = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRefreshing = true;
                        loadFans();
                    }
                }, 10);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFans();
                    }
                }, 10);
            }
        });
        loadFans();
    }

    // unfollow sends behavior "0", follow sends "1"
    private void setFollow(final UserInfo user, final boolean unfollow) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> map = new HashMap<>();
                map.put("service", "App.Fansystems.Focus");
                // uid is the signed-in user and focus_uid is the row's user. The map is filled on
                // the worker thread when the request runs.
                map.put("uid", userSession.loadProfile().getUid());
                map.put("focus_uid", user.getUid());
                map.put("behavior", unfollow ? "0" : "1");
                return HttpUtil.httpPost(MyFanActivity.this, "http://api.sample-app.example", map);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null or empty reply gets the network error toast here, before any JSON
                // parsing.
                if (StringChecks.isNullOrEmpty(s)) {
                    showToast(R.string.network_err);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        // Announces the change to any registered receivers, then reloads from page
                        // 1 so the row shows the state the server now holds.
                        sendBroadcast(new Intent(BroadcastActions.followChangeAction));
                        refreshFromStart();
                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Goes through the pull path. pulls is incremented, next-page replies already in flight are
     * dropped, page 1 is requested with no progress dialog, and the reply replaces the list.
     */
    private void refreshFromStart() {
        isRefreshing = true;
        loadFans();
    }

    private void loadFans() {
        new AsyncTask<String, Void, String>() {
            // whether this request was sent for a pull, and the pulls sent up to it
            final boolean pull = isRefreshing;
            // For example, a page request is created while pulls is 4, and a follow change then
            // calls refreshFromStart, raising pulls to 5. That page's reply is discarded below
            // because 4 no longer matches.
            final int pullsSent = pull ? ++pulls : pulls;

            @Override
            protected String doInBackground(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", "App.Fansystems.FanList");
                map.put("uid", userSession.loadProfile().getUid());
                // Read on the worker thread when the request runs, so a pull asks for page 1
                // regardless of pageNumber.
                map.put("page", isRefreshing ? "1" : String.valueOf(pageNumber));
                map.put("perpage", String.valueOf(pageSize));
                return HttpUtil.httpPost(MyFanActivity.this, "http://api.sample-app.example", map);
            }

            @Override
            protected void onPreExecute() {
                // Only a non-pull load of page 1 shows the progress dialog. Later pages use the
                // footer and pulls use the header.
                if (!isRefreshing && pageNumber == 1) {
                    showProgress(R.string.loading);
                }
            }

            @Override
            protected void onPostExecute(String s) {
                dismissProgress();
                // a next page sent before a pull is dropped, whether it returns before or after the pull's reply, which replaces the list
                if (!pull && (isRefreshing || pullsSent != pulls)) return;
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        final JSONObject data = json.getJSONObject("data");
                        bindFans(data);
                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
                // Reached after success, server error and parse failure alike. Replies dropped
                // above skip it, so a pending pull keeps its flag.
                refresher.stopRefresh();
                isRefreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Runs before onPostExecute clears isRefreshing, so a pull's reply still empties the list and
     * resets paging here.
     */
    private void bindFans(JSONObject data) {
        JSONArray items = data.optJSONArray("items");
        if (isRefreshing) {
            fans.clear();
            pageNumber = 1;
        }

        if (isRefreshing) {
            refresher.stopRefresh();
        }
        // The check follows the pageNumber reset above, so an empty pull reply also empties the
        // screen. A missing or empty items array on the first page shows the no-fans view and
        // stops load-more.
        if (pageNumber == 1 && (items == null || items.length() == 0)) {
            refresher.setLoadComplete(true);
            adapter.notifyDataSetChanged();
            findViewById(R.id.no_follow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.no_follow_text)).setText("您还没有粉丝");
            return;
        } else {
            findViewById(R.id.no_follow).setVisibility(View.GONE);
        }

        int oldSize = fans.size();
        for (int j = 0; j < items.length(); j++) {
            fans.add(new UserInfo(items.optJSONObject(j)));
        }
        // With pageSize 20, a reply of 12 ends paging, while a reply of 20 advances pageNumber so
        // the next load-more asks for the following page.
        if (items.length() < pageSize) {
            refresher.setLoadComplete(true);
        } else {
            pageNumber++;
            refresher.setLoadComplete(false);
        }

        // After a pull or on the first load the list was empty, so the whole list is redrawn.
        // Otherwise only the new rows are announced: 20 rows shown plus 20 new gives an insert of
        // 20 items at position 20.
        if (oldSize == 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(oldSize, items.length());
        }
    }
}
