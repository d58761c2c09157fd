// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves; kept under the names SearchActivity calls.
// The title view the code creates; the stand-in switches colour without a transition.
package net.lucode.hackware.magicindicator.b.b.d;

import android.content.Context;

public class b_2 extends e {
    public b_2(Context context) {
        super(context);
    }
}
