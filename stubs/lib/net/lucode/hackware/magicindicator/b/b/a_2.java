// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves; kept under the names SearchActivity calls.
// The navigator: a row of the adapter's title views with the adapter's indicator below it.
package net.lucode.hackware.magicindicator.b.b;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.b.b.a.c_2;
import net.lucode.hackware.magicindicator.b.b.a.d;

public class a_2 extends LinearLayout {
    private final LinearLayout titleRow;
    private net.lucode.hackware.magicindicator.b.b.a.a_2 adapter;
    private c_2 indicator;

    public a_2(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleRow = new LinearLayout(context);
        addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setAdapter(net.lucode.hackware.magicindicator.b.b.a.a_2 adapter) {
        this.adapter = adapter;
        titleRow.removeAllViews();
        for (int i = 0; i < adapter.a(); i++) {
            titleRow.addView((View) adapter.a(getContext(), i),
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (indicator != null) {
            removeView((View) indicator);
        }
        indicator = adapter.a(getContext());
        addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (3 * getResources().getDisplayMetrics().density)));
        onPageSelected(0);
    }

    public void onPageSelected(int position) {
        for (int i = 0; i < titleRow.getChildCount(); i++) {
            d title = (d) titleRow.getChildAt(i);
            if (i == position) {
                title.onSelected(i, titleRow.getChildCount());
            } else {
                title.onDeselected(i, titleRow.getChildCount());
            }
        }
        if (indicator != null && position < titleRow.getChildCount()) {
            indicator.onPageSelected(titleRow.getChildAt(position));
        }
    }
}
