/*
 * Shows a paged, pull-to-refresh list of feed items fetched from the server. onCreate builds the
 * views and starts the first load. The refresher's pull and load-more callbacks and refresh() all
 * end up in loadItems, which sends a request off the main thread and passes the reply to
 * appendItems. The shared refreshing flag, page counter and pulls counter decide whether a reply
 * replaces the list, extends it or is dropped, so a pull must set refreshing before loadItems
 * builds its task.
 */
package com.jallaria.quan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.adapters.FeedAdapter;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity
{
    private XRefreshView refresher;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    /**
     * True from the moment a pull is requested until its reply has been handled; while set, a
     * request asks for page 1 and appendItems clears the list before adding.
     */
    private boolean refreshing = false;
    // pulls sent so far
    private int pulls = 0;

    /**
     * Backing list shared with FeedAdapter; holds AnonBean and MediaBean entries in server order
     * and is only changed in appendItems on the main thread.
     */
    private List<Object> items = new ArrayList<Object>();
    private UserStorage sessionManager;

    View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The view tag is a position in items; only AnonBean entries open ContentActivity,
            // with the bean and an input flag of true, so taps on other entries do nothing.
            int index = (int) v.getTag();
            Object item = items.get(index);
            if (item instanceof AnonBean)
            {
                Intent intent = new Intent(CollectActivity.this, ContentActivity.class);
                intent.putExtra("data", (AnonBean) item);
                intent.putExtra("input", true);
                startActivity(intent);
            }
        }
    };

    /**
     * Next page to request when not pulling; starts at 1, is reset to 1 by a pull's reply and
     * grows by one after each full page of pageSize items.
     */
    int page = 1;
    int pageSize = 20;

    View.OnClickListener loginClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!sessionManager.loadProfile().isLoggedIn())
            {
                startActivity(new Intent(CollectActivity.this, LoginActivity.class));
                return;
            }

            int index = (int) v.getTag();
        }
    };

    private void deleteItem(final int index)
    {
        // Deletion is not implemented.
    }

    View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final int index = (int) v.getTag();

            new AlertDialog.Builder(CollectActivity.this)
                    .setMessage("确认删除您发布的内容？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    deleteItem(index);
                }
            })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener()
            { // 显示取消按钮
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
                    .create().show();

        }
    };

    View.OnClickListener editClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int index = (int) v.getTag();
            Intent intent = new Intent(CollectActivity.this, ContentActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initToolbar();

        sessionManager = new UserStorage(this);
        initViews();

        loadItems();
    }

    private void initViews()
    {
        TextView title = findViewById(R.id.toolbar_center_title);
        title.setText(R.string.title_activity_collect);

        refresher = findViewById(R.id.refresher);
        refresher.setPinnedTime(1000);
        // Caps how far the header can be dragged at a quarter of the screen height, e.g. 480 px on
        // a screen 1920 px tall.
        refresher.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
        refresher.setCustomHeaderView(new RefreshHeaderView(this));

        recyclerView = findViewById(R.id.swipe_target);
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Turns off change animations so the notifyDataSetChanged after each load redraws rows
        // without cross-fading them.
        animator.setSupportsChangeAnimations(false);

        refresher.setPullRefreshEnable(true);
        refresher.setPullLoadEnable(true);
        refresher.setAutoLoadMore(true);

        // One span laid out vertically, which gives a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        adapter = new FeedAdapter(this, items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(this));
        recyclerView.setAdapter(adapter);

        refresher.setHideFooterWhenComplete(true);

        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener()
        {
            @Override
            public void onRefresh(boolean isPullDown)
            {
                super.onRefresh(isPullDown);

                // Set before loadItems runs so that the new task records itself as a pull and
                // requests page 1.
                refreshing = true;
                // Runs loadItems on a later pass of the main loop, 10 ms on, rather than inside
                // the refresher's callback.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadItems();
                    }
                }, 10);
            }

            @Override
            public void onLoadMore(boolean isSilence)
            {
                // Load-more leaves refreshing unchanged, so the request asks for the current page
                // and its reply is appended.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        loadItems();
                    }
                }, 10);
            }
        });
    }

    /**
     * Takes the same path as a pull-down: it marks a pull and schedules loadItems, so the list is
     * reloaded from page 1.
     */
    public void refresh()
    {
        refreshing = true;
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadItems();
            }
        }, 10);
    }

    private void loadItems()
    {
        new AsyncTask<String, Integer, String>()
        {
            // whether this request was sent for a pull, and the pulls sent up to it
            final boolean pull = refreshing;
            // Example: a load-more built while pulls is 2 keeps pullsSent at 2; a pull built after
            // it raises pulls to 3 and keeps 3.
            final int pullsSent = pull ? ++pulls : pulls;

            @Override
            protected void onPreExecute()
            {
                // The blocking progress only appears for a first-page load that is not a pull,
                // such as the one onCreate starts; pulls show the refresher header instead.
                if (!refreshing && page == 1) showProgress(R.string.loading);
            }

            @Override
            protected String doInBackground(String... params)
            {
                return fetchList(params);
            }

            @Override
            protected void onPostExecute(String responseBody)
            {
                handleResponse(responseBody);
            }

            protected String fetchList(String... params)
            {
                Map<String, String> kv = new TreeMap<String, String>();
                kv.put("service", "App.Listed.ListedList");
                // A pull always asks for page 1; other requests ask for the page appendItems last
                // advanced to.
                kv.put("page", refreshing ? "1" : String.valueOf(page));
                kv.put("perpage", String.valueOf(pageSize));

                return HttpUtil.httpPost(CollectActivity.this, "http://api.service.example", kv);
            }

            protected void handleResponse(String body)
            {
                // Progress is dismissed before the drop check, so a dropped reply still clears the
                // dialog.
                dismissProgress();
                // a next page sent before a pull is dropped, whether it returns before or after the pull's reply, which replaces the list
                if (!pull && (refreshing || pullsSent != pulls)) return;

                try
                {
                    JSONObject response = new JSONObject(body);
                    // A non-success ret shows the server's msg and leaves the list as it is;
                    // malformed JSON, a missing field or an entry that is not an object throws and
                    // shows the network error toast instead.
                    if (response.getInt("ret") == HttpUtil.SUCCESS_CODE)
                    {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray itemList = data.getJSONArray("items");

                        appendItems(itemList);
                    } else
                    {
                        showToast(response.getString("msg"));
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
                // Runs after success and failure alike, so a failed pull also ends the header
                // animation and clears refreshing.
                refresher.stopRefresh();
                refreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray items)
    {
        // A pull's reply replaces the list and restarts paging from page 1 before the empty check.
        if (refreshing)
        {
            this.items.clear();
            page = 1;
        }

        // An empty first page, or an empty pull reply, shows the no-data view and stops load-more,
        // and still notifies the adapter so that cleared rows disappear.
        if (page == 1 && items.length() == 0)
        {
            refresher.setLoadComplete(true);
            adapter.notifyDataSetChanged();

            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.no_data).setVisibility(View.GONE);

        if (refreshing)
        {
            refresher.stopRefresh();
            refreshing = false;
        }

        int type = 0;
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.optJSONObject(i);
            type = item.optInt("type");
            // A type of 0, or a missing type (which optInt reads as 0), becomes an AnonBean; any
            // other value becomes a MediaBean.
            if (type == 0) this.items.add(new AnonBean(item));
            else this.items.add(new MediaBean(item));
        }

        // A short page ends paging and a full one advances it: 20 items on page 1 set page to 2
        // and allow load-more, while 7 items mark loading complete.
        if (items.length() < pageSize)
        {
            refresher.setLoadComplete(true);
        } else
        {
            page += 1;
            refresher.setLoadComplete(false);
        }
        adapter.notifyDataSetChanged();
    }
}
