/*
 * Draws one short horizontal line per real page, centered in the view, with the selected page
 * opaque white and the others half-transparent. setViewPager registers the view as a page
 * listener; each selection parses the adapter's page title as the real index and redraws.
 * setRealCount sets how many lines are drawn, and the titles must fall in that range for a
 * highlight to appear.
 */
package com.jallaria.quan.android.views.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of short lines under a looping banner, one per real page, with the current page's line
 * highlighted. The banner repeats its pages, so the real page is read from the adapter's page title.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int realCount;
    private int currentPage;
    private float lineWidth;
    private float gapWidth;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Lines are 12 dp long with 4 dp gaps, both scaled by density.
        lineWidth = 12 * density;
        gapWidth = 4 * density;
        paintUnselected.setColor(0x88FFFFFF);
        paintUnselected.setStrokeWidth(2 * density);
        paintSelected.setColor(0xFFFFFFFF);
        paintSelected.setStrokeWidth(2 * density);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setRealCount(int realCount) {
        this.realCount = realCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Total width of all the lines and gaps: 3 lines at density 1 give 3*12 + 2*4 = 44 px, and
        // drawing starts at (width - 44) / 2 to center them.
        float total = realCount * lineWidth + (realCount - 1) * gapWidth;
        float left = (getWidth() - total) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < realCount; i++) {
            float x = left + i * (lineWidth + gapWidth);
            canvas.drawLine(x, y, x + lineWidth, y, i == currentPage ? paintSelected : paintUnselected);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The page title must parse as an integer, or parseInt throws.
        currentPage = Integer.parseInt(viewPager.getAdapter().getPageTitle(position).toString());
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
