// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves; kept under the names SearchActivity calls.
// A title view that shows its text in the normal colour, or the selected colour while its tab is current.
package net.lucode.hackware.magicindicator.b.b.d;

import android.content.Context;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.b.b.a.d;

public class e extends TextView implements d {
    private int normalColor;
    private int selectedColor;

    public e(Context context) {
        super(context);
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(normalColor);
    }
}
