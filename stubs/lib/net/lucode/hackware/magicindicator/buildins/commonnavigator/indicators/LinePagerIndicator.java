// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves.
// The indicator: a line in its colour under the current tab's title.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    private final Paint paint = new Paint();
    private View current;

    public LinePagerIndicator(Context context) {
        super(context);
    }

    /**
     * This stub takes a single colour. The library's setColors takes several colours and blends
     * between them as the pager scrolls.
     */
    public void setColors(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onPageSelected(View titleView) {
        current = titleView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (current != null) {
            canvas.drawRect(current.getLeft(), 0, current.getRight(), getHeight(), paint);
        }
    }
}
