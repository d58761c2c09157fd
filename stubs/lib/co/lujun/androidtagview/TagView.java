// Stand-in for AndroidTagView (co.lujun.androidtagview), which no registry serves.
// One tag: a clickable text with a rounded, bordered background. Its click listener is TagView.OnTagClickListener.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);
    }

    public TagView(Context context, String text, int textColor, int backgroundColor, int borderColor, int horizontalPadding) {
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
