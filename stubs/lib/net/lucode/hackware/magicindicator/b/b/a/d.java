// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves; kept under the names SearchActivity calls.
// A tab's title view.
package net.lucode.hackware.magicindicator.b.b.a;

public interface d {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
