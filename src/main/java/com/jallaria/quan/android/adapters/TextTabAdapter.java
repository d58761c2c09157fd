/*
 * Supplies tab views from a fixed list of labels. Each getView call builds a new centred TextView
 * with fixed text and background colours and the shared click listener. applyBackground later
 * overwrites the background with the colour the tab widget passes in. Every position reports the
 * same view type.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallaria.quan.android.views.tab.TabAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextTabAdapter extends TabAdapter {

    private List<String> items = new ArrayList<>();
    private View.OnClickListener clickListener;

    /**
     * The labels are copied into the list in the given order; calling with no arguments yields
     * zero tabs.
     */
    public TextTabAdapter(@NonNull String... tabs) {
        items.clear();
        Collections.addAll(items, tabs);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(Context context, int position, ViewGroup parent) {
        TextView view = new TextView(context);

        view.setText(items.get(position));
        view.setGravity(Gravity.CENTER);
        // The listener is read when each view is built, so setClickListener must come before the
        // tabs are created to reach them.
        view.setOnClickListener(clickListener);
        view.setBackgroundColor(Color.parseColor("#f5f5f5"));
        view.setTextColor(Color.parseColor("#3F444A"));
        return view;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public void applyBackground(View view, int color, float selectFraction) {
        // The colour chosen by the caller replaces the initial #f5f5f5 background outright.
        view.setBackgroundColor(color);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
