/*
 * A ScrollView that reports every scroll change to an optional listener and allows vertical
 * overscroll up to 200 dp. overScrollBy ignores the vertical limit passed in and uses
 * maxOverScrollPx instead, which each constructor computes from the display density.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    /**
     * Converted to pixels by screen density, e.g. 200 dp becomes 600 px at density 3.0.
     */
    private static final int MAX_OVER_SCROLL_DP = 200;
    private int maxOverScrollPx;

    OnScrollListener scrollListener;

    public CustomScrollView(Context context) {
        super(context);
        updateMaxOverScroll();
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateMaxOverScroll();
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateMaxOverScroll();
    }

    private void updateMaxOverScroll() {
        maxOverScrollPx = (int) (MAX_OVER_SCROLL_DP * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Forwards the new and old scroll positions to the listener after the parent has updated; with
     * no listener set, nothing is called.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public static interface OnScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    /**
     * Horizontal limits pass through unchanged; only maxOverScrollY is replaced with the
     * density-scaled maxOverScrollPx.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollPx, isTouchEvent);
    }
}
