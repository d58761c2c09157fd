/*
 * Shows a refreshable list of news items, or a no-data message when there are none. The adapter is
 * built on the same list that showData refills in place, so each refill only needs a change
 * notification.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.view.View;

import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.NewsAdapter;
import com.jallaria.quan.android.adapters.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class EmptyAwareListView extends BaseListView {
    /**
     * The adapter holds this same instance, which is why showData clears and refills it instead of
     * replacing it.
     */
    private List<NewsItem> items = new ArrayList<NewsItem>();
    private NewsAdapter adapter;

    public EmptyAwareListView(Context context) {
        super(context);
        adapter = new NewsAdapter(context, items);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setHighlightKeyword(String keyword) {
        adapter.setSearchKeyword(keyword);
    }

    @Override
    public void showData(List data) {
        items.clear();
        for (int i = 0; i < data.size(); i++) {
            // Every element is cast to NewsItem, so an element of another type throws
            // ClassCastException after the earlier elements have already been added.
            items.add((NewsItem) data.get(i));
        }
        adapter.notifyDataSetChanged();
        // An empty input hides refreshView and shows no_data_text; any non-empty input reverses
        // both visibilities.
        if (data.size() == 0) {
            refreshView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void load() {

    }
}
