/*
 * Shows coin search results in a list with sticky headers. load posts the stored keyword to the
 * search service on a pool thread, parses the reply on the main thread, and hands the coins to
 * showData. showData refills the shared list and switches between the list and the no-data text.
 * setSearchKeyword must come before load, because the worker thread reads the field when the task
 * runs. The highlight keyword goes to the adapter separately, so it can differ from the keyword
 * that was searched.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.Coin;
import com.jallaria.quan.android.adapters.CoinSearchAdapter;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.StringChecks;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinResultView extends BaseListView {
    private CoinSearchAdapter adapter;
    /**
     * The adapter holds this same list object, so showData refills it in place rather than
     * replacing it.
     */
    private List<Coin> items = new ArrayList<>();
    private String keyword;

    public CoinResultView(Context context) {
        super(context);
        adapter = new CoinSearchAdapter(context, items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
    }

    public void setSearchKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void load() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> formData = new HashMap<>();
                formData.put("service", "App.Coin.Search");
                formData.put("keyword", keyword);
                return HttpUtil.httpPost(context, "http://api.sample.example", formData);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null or empty reply counts as a network failure and leaves the current rows
                // untouched.
                if (StringChecks.isNullOrEmpty(s)) {
                    showToast(R.string.network_err);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only a ret equal to the shared success code is parsed into coins; any other
                    // ret shows the server's msg instead.
                    if (jsonObject.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        JSONArray array = jsonObject.getJSONObject("data").optJSONArray("items");
                        List<Coin> coins = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            coins.add(new Coin(array.optJSONObject(i)));
                        }
                        showData(coins);
                    } else {
                        showMessage(jsonObject.getString("msg"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setHighlightKeyword(String keyword) {
        adapter.setKeyword(keyword);
    }

    @Override
    public void showData(List list) {
        items.clear();
        for (int i = 0; i < list.size(); i++) {
            items.add((Coin) list.get(i));
        }
        adapter.notifyDataSetChanged();
        // An empty result hides the refresh view and shows the no-data text; one or more rows
        // reverse both.
        if (list.size() == 0) {
            refreshView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.GONE);
        }
    }
}
