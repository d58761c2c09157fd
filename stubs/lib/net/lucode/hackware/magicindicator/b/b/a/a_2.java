// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves; kept under the names SearchActivity calls.
// The navigator's adapter: a() = tab count, a(Context, int) = title view of a tab, a(Context) = indicator.
package net.lucode.hackware.magicindicator.b.b.a;

import android.content.Context;

public abstract class a_2 {
    public abstract int a();

    public abstract d a(Context context, int index);

    public abstract c_2 a(Context context);
}
