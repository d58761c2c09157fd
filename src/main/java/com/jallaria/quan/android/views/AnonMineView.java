/*
 * Shows the current user's own posts inside the inherited BaseListView frame. This subclass
 * supplies an AnonAdapter over its own items plus the row actions, while content arrives through
 * showData instead of being loaded here. showData replaces the whole list and switches between the
 * list and the no-data text. Rows carry their index as the view tag: a tap opens the post, and the
 * comment button opens it with an input flag. Like and delete require a logged-in profile, call
 * the backend, and change items and the adapter only when ret equals HttpUtil.SUCCESS_CODE.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.ContentActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.adapters.AnonAdapter;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.network.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AnonMineView extends BaseListView {
    private AnonAdapter adapter;
    private List<AnonBean> items = new ArrayList<>();

    /**
     * The adapter is attached to the recyclerView inherited from the base class, after
     * super(context) has run.
     */
    public AnonMineView(Context context) {
        super(context);
        adapter = new AnonAdapter(context, items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        adapter.setLikeListener(approveClickListener);
        adapter.setDeleteListener(deleteClickListener);
        adapter.setItemClickListener(contentClickListener);
        adapter.setCommentListener(contentInputClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Intentionally empty: items arrive only through showData.
     */
    @Override
    public void load() {
    }

    /**
     * Deletes the post on the server by the bean's id and, on success, removes the captured index
     * locally and rebinds the rows after it. A null or unparsable response ends in the catch and
     * shows the network error string.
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
                        // The rows after the removed one are rebound at their new indexes; for
                        // example, deleting index 0 of 3 leaves 2 items and rebinds both.
                        adapter.notifyItemRangeChanged(position, items.size() - position);
                        showMessage("删除成功");
                    } else {
                        showMessage(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Passes the search term to the adapter, which applies it when drawing rows.
     */
    @Override
    public void setHighlightKeyword(String keyword) {
        adapter.setKeyword(keyword);
    }

    /**
     * Replaces items with the given list and casts each element to AnonBean, so an element of
     * another type throws ClassCastException.
     */
    @Override
    public void showData(List list) {
        items.clear();
        for (int i = 0; i < list.size(); i++) {
            items.add((AnonBean) list.get(i));
        }
        adapter.notifyDataSetChanged();
        // An empty list hides the refresh view and shows the no-data text; a list with at least
        // one item does the reverse.
        if (list.size() == 0) {
            refreshView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.GONE);
        }
    }

    View.OnClickListener contentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(context, ContentActivity.class);
            intent.putExtra("data", items.get(position));
            context.startActivity(intent);

        }
    };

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
     * Deleting here requires a logged-in profile; otherwise the tap opens LoginActivity. The
     * confirmed index then goes to deleteItem.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                context.startActivity(new Intent(context, LoginActivity.class));
                return;
            }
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
     * Like toggle: behavior is sent as 1 - zstate, so liking an unliked post (zstate 0) sends 1.
     * On success zstate flips and approvals move by one in the same direction, e.g. 1 with 6
     * becomes 0 with 5.
     */
    View.OnClickListener approveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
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
                            bean.setZstate(1 - bean.getZstate());
                            if (bean.getZstate() == 1) {
                                bean.setApproval(bean.getApproval() + 1);
                            } else {
                                bean.setApproval(bean.getApproval() - 1);
                            }
                            adapter.notifyItemChanged(position);
                        } else {
                            showMessage(jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(R.string.network_err);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    };

}
