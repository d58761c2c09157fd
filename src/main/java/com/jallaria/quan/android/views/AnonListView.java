/*
 * A self-contained, paged list of posts: the constructor inflates a pull-to-refresh layout,
 * attaches an AnonAdapter to a one-column RecyclerView and loads the first page right away.
 * loadData sends the list request on the thread pool. On the main thread, onItemsLoaded either
 * replaces the items (when refreshing) or appends them and advances currentPage. The refreshing
 * flag, set before a reload, decides both which page is requested and whether the list is cleared,
 * and it is reset after every response. Row buttons carry their list index as the view tag and
 * open, like or delete the post through the same backend endpoint.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.ContentActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.adapters.AnonAdapter;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnonListView {
    private Context context;
    private UserStorage loginManager;
    private View rootView;
    private XRefreshView refreshView;
    private RecyclerView recyclerView;
    private AnonAdapter adapter;
    /**
     * Next page to request on load-more; starts at 1 and grows by one after each full page.
     */
    private int currentPage = 1;
    /**
     * Also the end-of-data threshold: a page with fewer rows than this marks loading complete.
     */
    private int pageSize = 20;
    /**
     * The list handed to the adapter; each change to it below is followed by an adapter notify
     * call.
     */
    private List<AnonBean> items = new ArrayList<>();
    /**
     * True while a pull-down or programmatic refresh is pending; it makes the request ask for page
     * 1 and makes onItemsLoaded clear the list. handleResult resets it.
     */
    private boolean refreshing = false;

    public AnonListView(@NonNull Context context) {
        this.context = context;
        initView();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Jumps to the top and reloads page 1 after a 10 ms delay. new Handler() binds to the calling
     * thread's looper, so the caller must be on a thread that has one, such as the main thread.
     */
    public void scrollToTopAndRefresh() {
        recyclerView.scrollToPosition(0);
        refreshing = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 10);
    }

    private void initView() {
        // Inflated with no parent, so the caller must add getView() to its own container.
        rootView = LayoutInflater.from(context).inflate(R.layout.anon_view, null);
        loginManager = new UserStorage(context);
        refreshView = rootView.findViewById(R.id.refresher);
        refreshView.setCustomHeaderView(new RefreshHeaderView(context));
        // 设置刷新完成以后，headerview固定的时间
        refreshView.setPinnedTime(1000);
        // Limits how far the header can be pulled to a quarter of the screen height, e.g. 480 px
        // on a display 1920 px tall.
        refreshView.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);
        recyclerView = rootView.findViewById(R.id.swipe_target);
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedTime(1000);
        refreshView.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);

        // A GridLayoutManager with a span count of 1 lays rows out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(context,
                1, GridLayoutManager.VERTICAL, false));
        adapter = new AnonAdapter(context, items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        adapter.setLikeListener(approveClickListener);
        adapter.setDeleteListener(deleteClickListener);
        adapter.setItemClickListener(contentClickListener);
        adapter.setCommentListener(contentInputClickListener);
        recyclerView.setAdapter(adapter);
        refreshView.setHideFooterWhenComplete(true);
        // Pull-down sets refreshing, so page 1 is fetched and the list is replaced. Load-more
        // leaves the flag false, so currentPage is fetched and appended.
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                refreshing = true;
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
        // The first page loads as soon as the view is built; refreshing is false and currentPage
        // is 1, so the progress dialog appears.
        loadData();
    }

    /**
     * Deletes the post at position on the server and, on success, removes that same index from the
     * local list. The bean, and so the id sent, is read when the call starts, while the local
     * removal uses the captured position.
     */
    private void deleteItem(final int position) {
        final AnonBean bean = items.get(position);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return request((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            protected String request(String... params) {
                Map<String, String> map = new TreeMap<>();
                // Parameters go into a TreeMap, so HttpUtil receives them sorted by key.
                map.put("service", "App.Circle.Delete");
                map.put("id", bean.getId());
                return HttpUtil.httpPost(context, "http://api.backend.example", map);
            }

            @Override
            protected void onPreExecute() {
                ((BaseActivity) context).showProgress(R.string.loading);
            }

            protected void handleResult(String s) {
                ((BaseActivity) context).dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.getInt("ret");
                    if (ret == HttpUtil.SUCCESS_CODE) {
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Rows below the removed one move up by one index, so they are rebound
                        // from position to the end. For example, removing index 2 from 10 items
                        // leaves 9 and rebinds 7 rows, indexes 2 to 8.
                        adapter.notifyItemRangeChanged(position, items.size() - position);
                        showToast("删除成功");
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void showToast(String text) {
        ((BaseActivity) context).showToast(text);
    }

    /**
     * Fetches one page. onPreExecute runs on the main thread before the request. The blocking
     * progress dialog appears only for an initial load (not refreshing, page 1), because
     * pull-to-refresh and load-more show their own indicators.
     */
    private void loadData() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return request((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            protected String request(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", "App.Circle.GetList");
                // A refresh always asks for page 1; otherwise the request asks for the next
                // unloaded page, e.g. page 3 after two full pages of 20.
                map.put("page", "" + (refreshing ? 1 : currentPage));
                map.put("perpage", "" + pageSize);
                return HttpUtil.httpPost(context, "http://api.backend.example", map);
            }

            @Override
            protected void onPreExecute() {
                if (!refreshing && currentPage == 1) {
                    BaseActivity activity = ((BaseActivity) context);
                    if (activity != null) {
                        activity.showProgress(R.string.loading);
                    }
                }
            }

            // Runs on the main thread with the raw response. A null or malformed response lands in
            // the catch and shows the network error. In every case the refresh header is stopped
            // and refreshing is cleared, so the next load-more appends.
            protected void handleResult(String s) {
                BaseActivity activity = ((BaseActivity) context);
                if (activity != null) {
                    activity.dismissProgress();
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.getInt("ret");
                    if (ret == HttpUtil.SUCCESS_CODE) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("items");
                        onItemsLoaded(jsonArray);
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(context.getString(R.string.network_err));
                }
                refreshView.stopRefresh();
                refreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Applies one page of results. When refreshing, it first clears the list and resets
     * currentPage to 1. A full page of 20 moves currentPage up (1 to 2) and keeps load-more
     * enabled. A page of 19 or fewer, including zero, marks the end so auto-loading stops.
     */
    private void onItemsLoaded(JSONArray jsonArray) {
        if (refreshing) {
            items.clear();
            currentPage = 1;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject returns null for an element that is not an object, and that null is
            // passed to AnonBean unchanged.
            items.add(new AnonBean(jsonArray.optJSONObject(i)));
        }
        adapter.notifyDataSetChanged();
        if (jsonArray.length() < pageSize) {
            refreshView.setLoadComplete(true);
        } else {
            currentPage = currentPage + 1;
            refreshView.setLoadComplete(false);
        }
        if (refreshing) {
            refreshView.stopRefresh();
        }
    }

    /**
     * Opens the post at the row's tag index, with the AnonBean itself put into the intent as the
     * "data" extra.
     */
    View.OnClickListener contentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(context, ContentActivity.class);
            intent.putExtra("data", items.get(position));
            context.startActivity(intent);

        }
    };

    /**
     * Same as the item click, but also sets the "input" extra to true for ContentActivity.
     */
    View.OnClickListener contentInputClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(context, ContentActivity.class);
            intent.putExtra("data", items.get(position));
            intent.putExtra("input", true);
            context.startActivity(intent);
        }
    };

    /**
     * Asks for confirmation before deleting. The tag index is read when the button is tapped and
     * reaches deleteItem only through the positive button.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int position = (int) v.getTag();
            new android.support.v7.app.AlertDialog.Builder(context).setMessage("\u786e\u8ba4\u5220\u9664\u60a8\u53d1\u5e03\u7684\u5185\u5bb9\uff1f")
                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteItem(position);
                        }
                    }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create().show();
        }
    };


    /**
     * Toggles the like on the tapped post; a user who is not logged in is sent to LoginActivity
     * instead. Zstate is treated as 0 or 1, and behavior is sent as 1 - zstate, so an unliked post
     * (0) sends 1.
     */
    View.OnClickListener approveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!loginManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
            final int position = (int) v.getTag();
            final AnonBean bean = items.get(position);
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return request((String[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    handleResult((String) o);
                }

                protected String request(String... params) {
                    Map<String, String> map = new TreeMap<>();
                    map.put("service", "App.Approval.Approval");
                    map.put("tid", bean.getId());
                    map.put("behavior", Integer.toString(1 - bean.getZstate()));
                    return HttpUtil.httpPost(context, "http://api.backend.example", map);
                }

                @Override
                protected void onPreExecute() {
                    ((BaseActivity) context).showProgress(R.string.loading);
                }

                protected void handleResult(String s) {
                    ((BaseActivity) context).dismissProgress();
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int ret = jsonObject.getInt("ret");
                        if (ret == HttpUtil.SUCCESS_CODE) {
                            // Local state changes only after the server accepts the request:
                            // zstate flips and the count follows it. For example, zstate 0 with 5
                            // approvals becomes zstate 1 with 6.
                            bean.setZstate(1 - bean.getZstate());
                            if (bean.getZstate() == 1) {
                                bean.setApproval(bean.getApproval() + 1);
                            } else {
                                bean.setApproval(bean.getApproval() - 1);
                            }
                            adapter.notifyItemChanged(position);
                        } else {
                            showToast(jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    };

}
