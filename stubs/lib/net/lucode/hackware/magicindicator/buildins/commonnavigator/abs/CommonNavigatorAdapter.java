// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves.
// The navigator's adapter: the tab count, the title view of a tab and the indicator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
