package com.jallaria.quan.android.views.tab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tabs of a tab strip: how many, the view of each, and its background when selected.
 */
public abstract class TabAdapter {

    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    public abstract void applyBackground(View view, int color, float selectFraction);

    public abstract int getItemViewType(int position);
}
