/*
 * Serves as the XRefreshView header: a centered line of text, padded 16 dp above and below, whose
 * label the library's state callbacks switch between pull, release, refreshing and finished.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.andview.refreshview.callback.IHeaderCallBack;

/**
 * Pull-to-refresh header for XRefreshView: one line of text telling the pull state.
 */
public class RefreshHeaderView extends TextView implements IHeaderCallBack {

    public RefreshHeaderView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels: at a density of 3.0 this gives 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        setText("下拉刷新");
    }

    @Override
    public void onStateNormal() {
        setText("下拉刷新");
    }

    @Override
    public void onStateReady() {
        setText("松开刷新");
    }

    @Override
    public void onStateRefreshing() {
        setText("正在刷新...");
    }

    @Override
    public void onStateFinish() {
        setText("刷新完成");
    }
}
