// Stand-in for the XRefreshView library's header callback (com.andview.refreshview), which no registry serves.
// A custom header given to XRefreshView.setCustomHeaderView is told the pull state through this.
package com.andview.refreshview.callback;

public interface IHeaderCallBack {
    /** Pulled, not yet far enough to refresh. */
    void onStateNormal();

    /** Pulled far enough: releasing starts a refresh. */
    void onStateReady();

    void onStateRefreshing();

    void onStateFinish();
}
