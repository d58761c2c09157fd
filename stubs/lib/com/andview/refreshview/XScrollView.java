// Stand-in for the XRefreshView library's XScrollView (com.andview.refreshview), which no registry serves:
// a plain ScrollView that an XRefreshView can hold as its content.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {
    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
