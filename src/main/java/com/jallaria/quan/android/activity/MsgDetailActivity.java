/*
 * Shows one paged message list, chosen by the "type" extra from MessageActivity, and fills a
 * RecyclerView inside a pull-to-refresh view with pages fetched from the server. The type sets the
 * title, empty-state text and service name once in onCreate. loadData posts the request off the
 * main thread and hands the parsed items to appendItems, which either replaces the list after a
 * pull or appends a page. The listener callbacks and the requests share the fields isRefreshing,
 * pageNumber and pulls, which decide which page is asked for and which replies are kept.
 */
package com.jallaria.quan.android.activity;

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
import com.jallaria.quan.android.adapters.MessageAdapter;
import com.jallaria.quan.android.adapters.MessageBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgDetailActivity extends BaseActivity {

    private XRefreshView refresher;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private List<MessageBean> items;
    private int listType;
    private String serviceName;
    /**
     * True from the moment a pull starts until its reply is handled. While set, requests ask for
     * page 1 and appendItems clears the list first.
     */
    private boolean isRefreshing = false;
    // pulls sent so far
    private int pulls = 0;
    /**
     * Next page to request. It starts at 1, grows by one only after a full page, and resets to 1
     * on a pull.
     */
    int pageNumber = 1;
    int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        initToolbar();

        items = new ArrayList<>();
        // Any value other than 0 to 3 falls to the last branch, so a missing extra shows the first
        // list and an unknown code shows the fifth.
        listType = getIntent().getIntExtra("type", 0);

        TextView title = findViewById(R.id.toolbar_center_title);
        title.setTextColor(getResources().getColor(R.color.text_color));

        if (listType == 0) {
            final TextView textView = findViewById(R.id.no_data_text);
            textView.setText("还没收到消息，快去交流吧~");
            title.setText("关注我的");
            serviceName = "App.Fansystems.Information";
        } else if (listType == 1) {
            final TextView textView = findViewById(R.id.no_data_text);
            textView.setText("还没收到消息，快去交流吧~");
            title.setText("评论我的");
            serviceName = "App.Mediacomment.Mecomment";
        } else if (listType == 2) {
            final TextView textView = findViewById(R.id.no_data_text);
            textView.setText("还没收到点赞，这里空空如也~");
            title.setText("点赞我的");
            serviceName = "App.Mediaapproval.Meapproval";
        } else if (listType == 3) {
            final TextView textView = findViewById(R.id.no_data_text);
            textView.setText("还没收到消息，快去交流吧~");
            title.setText("匿名评论我的");
            serviceName = "App.Comment.Mecomment";
        } else {
            final TextView textView = findViewById(R.id.no_data_text);
            textView.setText("还没收到点赞，这里空空如也~");
            title.setText("匿名点赞我的");
            serviceName = "App.Approval.Meapproval";
        }
        // The adapter built in initRefresher takes listType, so the branch above has to run first.
        // The first load then starts without waiting for a pull.
        initRefresher();
        loadData();
    }

    private void initRefresher() {
        refresher = findViewById(R.id.refresher);
        refresher.setPinnedTime(1000);
        // The header can be dragged at most a quarter of the screen height, for example 480 px on
        // a display 1920 px tall.
        refresher.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
        refresher.setCustomHeaderView(new RefreshHeaderView(this));

        recyclerView = findViewById(R.id.swipe_target);
        refresher.setPullRefreshEnable(true);
        refresher.setPullLoadEnable(true);
        refresher.setAutoLoadMore(true);

        recyclerView.setLayoutManager(new GridLayoutManager(MsgDetailActivity.this, 1, GridLayoutManager.VERTICAL, false));
        adapter = new MessageAdapter(this, items);
        adapter.setContentVisibility(listType);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(MsgDetailActivity.this));
        recyclerView.setAdapter(adapter);

        refresher.setHideFooterWhenComplete(true);
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                // Set before the 10 ms delay so that the request created by loadData records
                // itself as a pull.
                isRefreshing = true;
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
    }

    /**
     * Builds and starts one request. The field initialisers below run on the main thread when the
     * task is created, so they capture the state at the time of the call, not when the reply
     * arrives.
     */
    private void loadData() {
        new AsyncTask<String, Void, String>() {
            // whether this request was sent for a pull, and the pulls sent up to it
            final boolean pull = isRefreshing;
            // Worked example: a next page is sent while pulls is 2, so it stores 2, and a pull
            // then raises pulls to 3. If the page returns first, isRefreshing is still true; if it
            // returns later, 2 differs from 3. Either way the page is dropped below.
            final int pullsSent = pull ? ++pulls : pulls;

            @Override
            protected String doInBackground(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", serviceName);
                // Read on the worker thread when the request runs, so a pull asks for page 1
                // whatever pageNumber holds.
                map.put("page", isRefreshing ? "1" : String.valueOf(pageNumber));
                map.put("perpage", String.valueOf(pageSize));
                return HttpUtil.httpPost(MsgDetailActivity.this, "http://api.sample-app.example", map);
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
                        JSONObject data = json.getJSONObject("data");
                        appendItems(data.getJSONArray("items"));
                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
                // Runs after success, server error and parse failure alike, so the header closes
                // and the next request counts as a page load again. Dropped replies return before
                // this point, which leaves a pending pull's flag for its own reply.
                refresher.stopRefresh();
                isRefreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called before isRefreshing is reset, so a pull's reply still sees the flag and replaces the
     * list instead of appending to it.
     */
    private void appendItems(JSONArray array) {
        if (isRefreshing) {
            items.clear();
            pageNumber = 1;
            refresher.stopRefresh();
        }
        // empty first page: show the no-data view
        if (pageNumber == 1 && array.length() == 0) {
            refresher.setLoadComplete(true);
            adapter.notifyDataSetChanged();
            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.no_data).setVisibility(View.GONE);

        for (int i = 0; i < array.length(); i++) {
            items.add(new MessageBean(array.optJSONObject(i), listType));
        }
        // A short page marks the end. With pageSize 20, a reply of 7 items stops further loads,
        // while 20 items move pageNumber on and keep auto load-more on.
        if (array.length() < pageSize) {
            refresher.setLoadComplete(true);
        } else {
            pageNumber++;
            refresher.setLoadComplete(false);
        }
        adapter.notifyDataSetChanged();

    }
}
