/*
 * Turns a ViewPager into a carousel that moves forward one page every interval milliseconds. It
 * does this by posting a Runnable on the view's own message queue, and the Runnable posts itself
 * again after each move. startAutoScroll always removes the pending post before adding a new one,
 * so only one tick is ever waiting. The page-change listener that pauses ticking while the user
 * drags is added only in onFinishInflate, so it is present only when the pager is inflated from
 * XML.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that scrolls to the next page automatically
 */
public class AutoScrollViewPager extends ViewPager {
    private static final int DEFAULT_INTERVAL = 2000;

    /**
     * getRealCount divides the adapter count by this value; for example, a count of 5000 gives 5.
     */
    public static final int REAL_COUNT_FACTOR = 1000;

    private Runnable autoScrollTask;
    private int interval = DEFAULT_INTERVAL;

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        interval = DEFAULT_INTERVAL;
        initAutoScrollTask();
    }

    private void initAutoScrollTask() {
        // Each tick moves one page and then re-posts itself, so ticking goes on until
        // stopAutoScroll removes the pending post.
        autoScrollTask = new Runnable() {

            public void run() {
                scrollToNext();
                startAutoScroll();
            }
        };
    }

    /**
     * Start auto scroll
     */
    public void startAutoScroll() {
        // Removing first stops posts from piling up when this is called again before the delay has
        // passed.
        removeCallbacks(autoScrollTask);
        postDelayed(autoScrollTask, interval);
    }

    /**
     * Stop auto scroll
     */
    public void stopAutoScroll() {
        removeCallbacks(autoScrollTask);
    }

    /**
     * Scroll to next item
     */
    private void scrollToNext() {
        // With no adapter or only one page there is nothing to move to, but run still reschedules,
        // so ticking keeps going.
        if (getAdapter() == null || getAdapter().getCount() <= 1) {
            return;
        }

        int next = getCurrentItem() + 1;
        int count = getAdapter().getCount();
        if (next < 0) {
            setCurrentItem(count - 1, false);
        } else if (next >= count) {
            // Past the last page it jumps back to page 0 without animation; for example, count 3
            // and current 2 give next 3, which wraps to 0.
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle restarts a full interval, so a tick never fires just after the user lets
                // go; dragging cancels the pending tick.
                if (state == SCROLL_STATE_IDLE) {
                    startAutoScroll();
                } else if (state == SCROLL_STATE_DRAGGING) {
                    stopAutoScroll();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    /**
     * Scroll to center
     */
    public void scrollToCenter() {
        // Jumps without animation to the middle page; for example, a count of 5000 lands on 2500.
        setCurrentItem(getAdapter().getCount() / 2, false);
    }

    public int getRealCount() {
        return getAdapter().getCount() / REAL_COUNT_FACTOR;
    }
}
