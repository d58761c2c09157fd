// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves.
// The indicator under the titles.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

public interface IPagerIndicator {
    /** The tab whose title view is given is now the current one. */
    void onPageSelected(View titleView);
}
