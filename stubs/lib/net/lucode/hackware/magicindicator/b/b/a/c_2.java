// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves; kept under the names SearchActivity calls.
// The indicator under the titles.
package net.lucode.hackware.magicindicator.b.b.a;

import android.view.View;

public interface c_2 {
    /** The tab whose title view is given is now the current one. */
    void onPageSelected(View titleView);
}
