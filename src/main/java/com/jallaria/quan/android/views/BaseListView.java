/*
 * Base class for list screens. The constructor inflates the shared result layout and sets up the
 * pull-to-refresh container around a vertical RecyclerView. It routes that container's callbacks:
 * pull-down goes to refresh() and load-more goes to the subclass's load(). Subclasses supply load,
 * keyword highlighting and showData, and whoever owns the view plugs the actual reload in through
 * setRefreshClickListener.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.user.UserStorage;

import java.util.List;

public abstract class BaseListView {
    protected RecyclerView recyclerView;
    protected XRefreshView refreshView;
    private View rootView;
    protected Context context;
    protected UserStorage accountManager;

    public View getView() {
        return rootView;
    }

    protected void showToast(int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    protected void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public BaseListView(Context context) {
        this.context = context;
        // Created before initView runs, so every subclass can check login state through it.
        accountManager = new UserStorage(context);
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.result_view, null);
        refreshView = rootView.findViewById(R.id.refresher);
        refreshView.setCustomHeaderView(new RefreshHeaderView(context));
        refreshView.setPinnedTime(1000);
        // Caps how far the header can be dragged at a quarter of the screen height, e.g. 480 px on
        // a 1920 px tall display.
        refreshView.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);

        recyclerView = rootView.findViewById(R.id.swipe_target);

        refreshView.setPullRefreshEnable(true);
        // Load-more is off here, so onLoadMore, and with it load(), is reached only if a subclass
        // turns it back on.
        refreshView.setPullLoadEnable(false);
        refreshView.setAutoLoadMore(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        refreshView.setHideFooterWhenComplete(true);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                refresh();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                load();
            }
        });
    }

    /**
     * Hands the reload to the listener set through setRefreshClickListener, passing null as the
     * view. It then ends the refresh animation at once, without waiting for any result. With no
     * listener set, it only stops the animation.
     */
    public final void refresh() {
        if (refreshClickListener != null) {
            refreshClickListener.onClick(null);
        }
        refreshView.stopRefresh();
    }

    public abstract void load();
    public abstract void setHighlightKeyword(String keyword);
    public abstract void showData(List data);

    private View.OnClickListener refreshClickListener;

    public void setRefreshClickListener(View.OnClickListener listener) {
        refreshClickListener = listener;
    }

}
