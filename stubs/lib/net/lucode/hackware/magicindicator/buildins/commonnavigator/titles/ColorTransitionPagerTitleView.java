// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves.
// The title view the code creates; the stand-in switches colour without a transition.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;

public class ColorTransitionPagerTitleView extends SimplePagerTitleView {
    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }
}
