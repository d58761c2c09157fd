// Stand-in for AndroidTagView (co.lujun.androidtagview), which no registry serves; kept under the names SearchActivity calls.
// One tag: a clickable text with a rounded, bordered background. Its click listener is c_2.a_2.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class c_2 extends TextView {

    /** a(position, text) on click, b(position, text) on long click. */
    public interface a_2 {
        void a(int position, String text);

        void b(int position, String text);
    }

    public c_2(Context context, String text, int textColor, int backgroundColor, int borderColor, int horizontalPadding) {
        super(context);
        setText(text);
        setTextColor(textColor);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        setPadding(horizontalPadding, (int) (6 * density), horizontalPadding, (int) (6 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setStroke((int) density, borderColor);
        background.setCornerRadius(15 * density);
        setBackground(background);
    }
}
