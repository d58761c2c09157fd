/*
 * Shows a list of users with follow buttons. showData fills the adapter's backing list with
 * UserInfo entries and switches to an empty-state text when there are none. Each row's button goes
 * through followClickListener: users who are not logged in are sent to the login screen, a follow
 * is sent at once, and an unfollow is confirmed in a dialog first. changeFollow then posts the
 * change off the main thread and, on success, broadcasts followChangeAction and calls refresh() so
 * the owner reloads.
 */
package com.jallaria.quan.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.adapters.FollowUserAdapter;
import com.jallaria.quan.android.adapters.UserInfo;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FollowListView extends BaseListView {
    private FollowUserAdapter adapter;
    /**
     * Shared with the adapter by reference, so showData changes this same list in place instead of
     * replacing it.
     */
    private List<UserInfo> items = new ArrayList<>();

    public FollowListView(Context context) {
        super(context);
        adapter = new FollowUserAdapter(context, items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        // followClickListener is set by a field initializer, which Java runs after super() returns
        // but before this body, so it is already non-null here.
        adapter.setFollowListener(followClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void load() {

    }

    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            // Relies on the clicked view's tag holding the row's UserInfo; any other tag type
            // throws ClassCastException here.
            final UserInfo user = (UserInfo) v.getTag();
            if (user.getBehavior() == 0) { // 尚未关注
                changeFollow(user, false);
            } else { // 已经关注
                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.setTitle("确认不关注此人？");
                dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeFollow(user, true);
                    }
                });
                dlg.create().show();
            }
        }
    };

    private void changeFollow(final UserInfo user, final boolean unfollow) {
        new AsyncTask<String, Integer, String>(){
            @Override
            protected String doInBackground(String... params) {
                // Form fields for the follow request: behavior is "0" to unfollow and "1" to
                // follow, and uid is the logged-in user's id, read fresh from storage.
                Map<String, String> formData = new HashMap<>();
                formData.put("service", "App.Fansystems.Focus");
                formData.put("uid", accountManager.loadProfile().getUid());
                formData.put("focus_uid", user.getUid());
                formData.put("behavior", unfollow ? "0" : "1");
                return HttpUtil.httpPost(context, "http://api.newsapp.example", formData);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null or empty body counts as a network failure. So does any body that fails to
                // parse or lacks an integer ret, through the catch below.
                if (StringChecks.isNullOrEmpty(s)) {
                    showToast(R.string.network_err);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.getInt("ret");
                    if (ret == HttpUtil.SUCCESS_CODE) {
                        // Announces the change with a followChangeAction broadcast, then refresh()
                        // hands the reload to whatever listener the owner registered.
                        context.sendBroadcast(new Intent(BroadcastActions.followChangeAction));
                        refresh();
                    } else {
                        showMessage(jsonObject.getString("msg"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast(R.string.network_err);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setHighlightKeyword(String keyword) {

    }

    @Override
    public void showData(List list) {
        // Every element must be a UserInfo. The list is rebuilt in place so the adapter keeps
        // seeing the same object. An empty result hides the refresh container and shows the
        // no_data_text view instead.
        items.clear();
        for (int i = 0; i < list.size(); i++) {
            items.add((UserInfo) list.get(i));
        }
        adapter.notifyDataSetChanged();
        if (list.size() == 0) {
            refreshView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.GONE);
        }
    }

    View.OnClickListener placeholderClickListener = null;
}
