/*
 * Shows a paged, pull-to-refresh message list for the service named in the fragment arguments.
 * Refresh and load-more gestures both call loadData, which posts service, page and page size
 * through HttpUtil.httpPost on a background task and parses the JSON reply on the main thread.
 * appendItems then fills the items list shared with the adapter and advances page. The refreshing
 * flag, set by a pull-down, must stay true until appendItems has run, since both the request and
 * appendItems read it.
 */
package com.jallaria.quan.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.adapters.MessageAdapter;
import com.jallaria.quan.android.adapters.MessageBean;
import com.jallaria.quan.android.network.ApiUrls;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    private XRefreshView refreshView;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private String serviceName;

    /**
     * Next page to request; it advances only after a full page arrives.
     */
    private int page = 1;
    private int perPage = 20;
    private List<MessageBean> items = new ArrayList<>();
    /**
     * Set by a pull-down and cleared after the reply is handled; it makes the request ask for page
     * 1 and makes appendItems drop the old rows.
     */
    private boolean refreshing = false;

    private void showToast(String text) {
        ((BaseActivity) getActivity()).showToast(text);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_layout, null);

        refreshView = root.findViewById(R.id.refresher);
        refreshView.setPinnedTime(1000);
        // Caps the header pull at a quarter of the screen height, e.g. 480 px on a 1920 px tall
        // screen.
        refreshView.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
        refreshView.setCustomHeaderView(new RefreshHeaderView(getActivity()));
        recyclerView = root.findViewById(R.id.swipe_target);

        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));
        adapter = new MessageAdapter(getActivity(), items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(getActivity()));

        recyclerView.setAdapter(adapter);
        refreshView.setHideFooterWhenComplete(true);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                refreshing = true;
                // The Handler uses the main thread's looper, so loadData runs there 10 ms later,
                // after refreshing is already set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                }, 10);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                }, 10);
            }
        });

        // The fragment must be created with a "service" argument; it is sent with every request.
        serviceName = getArguments().getString("service");
        loadData();

        return root;
    }

    private void loadData() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> args = new TreeMap<>();
                args.put("service", serviceName);
                // A refresh asks for page 1 without changing page; appendItems resets the counter
                // afterwards.
                args.put("page", "" + (refreshing ? 1 : page));
                args.put("perpage", "" + perPage);

                return HttpUtil.httpPost(getActivity(), ApiUrls.BASE_URL, args);
            }

            @Override
            protected void onPreExecute() {
                // Only the first load shows the blocking progress dialog; gestures rely on the
                // refresh view's own header and footer.
                if (!refreshing && page == 1) {
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    if (baseActivity != null) {
                        baseActivity.showProgress(R.string.loading);
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                if (baseActivity != null) {
                    baseActivity.dismissProgress();
                }

                try {
                    // A null result (offline or failed request) fails to parse and lands in the
                    // catch, which shows the network error.
                    JSONObject httpRes = new JSONObject(result);
                    if (httpRes.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        JSONObject data = httpRes.getJSONObject("data");
                        JSONArray infos = data.getJSONArray("items");
                        appendItems(infos);
                    } else {
                        String msg = httpRes.getString("msg");
                        showToast(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (baseActivity != null) {
                        baseActivity.showToast(R.string.network_err);
                    }
                }

                // Runs on every outcome so the header always closes; refreshing is cleared only
                // after appendItems has read it.
                refreshView.stopRefresh();
                refreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray array) {
        if (refreshing) {
            items.clear();
            page = 1;
        }

        // An empty first page, including an empty refresh, leaves load-more open; an empty later
        // page ends it.
        if (array.length() == 0) {
            if (page != 1) {
                refreshView.setLoadComplete(true);
            }
            adapter.notifyDataSetChanged();
            return;
        }

        // Example with perPage 20: 20 rows move page from 1 to 2 for the next load-more, while 7
        // rows mark the end and leave page unchanged.
        if (array.length() < perPage) {
            refreshView.setLoadComplete(true);
        } else {
            ++page;
            refreshView.setLoadComplete(false);
        }

        for (int i = 0; i < array.length(); ++i) {
            items.add(new MessageBean(array.optJSONObject(i), 1));
        }

        adapter.notifyDataSetChanged();

        if (refreshing) {
            refreshView.stopRefresh();
        }
    }
}
