/*
 * Builds the flash news list: a pull-to-refresh view wraps a RecyclerView whose adapter shares the
 * flashes list. Pulling down calls refresh, which sets the refreshing flag and asks for page 1;
 * reaching the end asks for the current page. Each request runs on a pool thread, and on the main
 * thread handleFlashResponse clears the list when refreshing, appends the parsed items, advances
 * page and notifies the adapter. The refreshing flag and page are shared between the request and
 * the response, and the flag is cleared after every reply.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.FlashAdapter;
import com.jallaria.quan.android.adapters.FlashBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快讯列表: the flash timeline, newest first, grouped under sticky date headers.
 */
public class FlashListView {
    private Context context;
    private RecyclerView recyclerView;
    private XRefreshView refresher;
    private FlashAdapter flashAdapter;
    private List<FlashBean> flashes = new ArrayList<>();

    /**
     * The next page to ask for when loading more. It starts at 1 and grows by one after each reply
     * that adds rows.
     */
    private int page = 1;
    private String perPage = "20";

    /**
     * True from refresh until its reply is handled. While it is set, the request asks for page 1
     * and the response replaces the list instead of appending to it.
     */
    private boolean refreshing = false;

    private View rootView;

    public FlashListView(Context context) {
        this.context = context;
        initView();
    }

    public View getContentView() {
        return rootView;
    }

    public void refresh() {
        refreshing = true;
        loadFlashes();
    }

    private void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.flash_view, null);
        refresher = rootView.findViewById(R.id.refresher);
        refresher.setCustomHeaderView(new RefreshHeaderView(context));
        refresher.setPinnedTime(1000);
        refresher.setMoveForHorizontal(true);
        refresher.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);

        recyclerView = rootView.findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(null);

        refresher.setPullRefreshEnable(true);
        refresher.setPullLoadEnable(true);
        refresher.setAutoLoadMore(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        flashAdapter = new FlashAdapter(context, flashes);
        flashAdapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        recyclerView.setAdapter(flashAdapter);
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(flashAdapter));

        refresher.setHideFooterWhenComplete(true);
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // Both callbacks post their work 10 ms later on the main looper instead of
                // starting it inside the library callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 10);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFlashes();
                    }
                }, 10);
            }
        });
        // The first page loads as soon as the view is built, with refreshing false and page 1.
        loadFlashes();
    }

    private void loadFlashes() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("service", "App.Flash.GetList");
                paramMap.put("page", refreshing ? "1" : String.valueOf(page));
                paramMap.put("perpage", perPage);
                return HttpUtil.httpPost(context, "http://api.newsapp.example", paramMap);
            }

            @Override
            protected void onPostExecute(String s) {
                // Only a null reply counts as a network failure here; the refresh still stops and
                // the flag is cleared.
                if (s == null) {
                    showToast(context.getResources().getString(R.string.network_err));
                    refreshing = false;
                    refresher.stopRefresh();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                        handleFlashResponse(jsonObject.getJSONObject("data"));
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast(context.getResources().getString(R.string.network_err));
                }
                // Reached after a success, a server message or a parse error, so every non-null
                // reply ends the refresh state.
                refreshing = false;
                refresher.stopRefresh();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Each item is {title, content, created_at (unix seconds), sort}. FlashBean keeps them as
     * FlashAdapter reads them: title, content, the date and the time.
     */
    private void handleFlashResponse(JSONObject data) {
        if (refreshing) {
            flashes.clear();
            page = 1;
        }
        JSONArray array = data.optJSONArray("items");
        // pos is the row count before this page, so only the new rows are announced to the
        // adapter.
        int pos = flashes.size();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // created_at is in seconds and Date takes milliseconds, so 90 becomes 90000 ms.
            Date date = new Date(obj.optLong("created_at") * 1000);
            FlashBean bean = new FlashBean();
            bean.setTitle(obj.optString("title"));
            bean.setContent(obj.optString("content"));
            bean.setDate(dateFormat.format(date));
            bean.setTime(timeFormat.format(date));
            bean.setSort(obj.optInt("sort"));
            flashes.add(bean);
        }
        int itemcount = flashes.size() - pos;
        // An empty page marks loading complete, which stops further load-more. Any new rows bump
        // page, so after page 1 brings 20 rows the next load-more asks for page 2.
        if (itemcount == 0) {
            refresher.setLoadComplete(true);
        } else {
            ++page;
            refresher.setLoadComplete(false);
        }
        // A first load or a refresh starts from zero rows and rebuilds the whole list. A later
        // page only inserts its range: a second page of 20 inserts rows 20 to 39.
        if (pos == 0) {
            flashAdapter.notifyDataSetChanged();
        } else if (itemcount > 0) {
            flashAdapter.notifyItemRangeInserted(pos, itemcount);
        }
        if (refreshing) {
            refresher.stopRefresh();
        }
    }
}
