// Stand-in for the XRefreshView library's XRefreshView (com.andview.refreshview), which no registry serves.
// A vertical container: a custom header (hidden until pulled) above its content child (the layout's swipe_target).
// Pulling the content down past a threshold and releasing calls the listener's refresh; scrolling or dragging a list
// to its end calls its load-more while load-more is enabled and not complete. No animation.
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.andview.refreshview.callback.IHeaderCallBack;

public class XRefreshView extends LinearLayout {

    /** The listener the code extends: a refresh (with or without its argument) and a load-more. */
    public static class SimpleXRefreshListener {
        public void onRefresh(boolean isPullDown) {
            onRefresh();
        }

        public void onLoadMore(boolean isSilence) {
        }

        public void onRefresh() {
        }
    }

    private View content;
    private View header;
    private SimpleXRefreshListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean autoLoadMore = true;
    private boolean autoRefresh;
    private boolean hideFooterWhenComplete;
    private boolean loadComplete;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private boolean pulling;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        if (content instanceof RecyclerView) {
            ((RecyclerView) content).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        loadMore();
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoRefresh) {
            post(new Runnable() {
                @Override
                public void run() {
                    startRefreshing();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > 0 && pullRefreshEnable && !refreshing && header != null && content != null
                        && !content.canScrollVertically(-1)) {
                    pulling = true;
                    header.setVisibility(VISIBLE);
                    if (dy >= threshold()) {
                        headerCallback().onStateReady();
                    } else {
                        headerCallback().onStateNormal();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float distance = ev.getY() - downY;
                if (pulling) {
                    pulling = false;
                    if (distance >= threshold()) {
                        startRefreshing();
                    } else {
                        header.setVisibility(GONE);
                    }
                } else if (distance < -threshold() && content != null && !content.canScrollVertically(1)) {
                    loadMore();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private float threshold() {
        return 60 * getResources().getDisplayMetrics().density;
    }

    private IHeaderCallBack headerCallback() {
        if (header instanceof IHeaderCallBack) {
            return (IHeaderCallBack) header;
        }
        return NO_HEADER;
    }

    private static final IHeaderCallBack NO_HEADER = new IHeaderCallBack() {
        public void onStateNormal() {
        }

        public void onStateReady() {
        }

        public void onStateRefreshing() {
        }

        public void onStateFinish() {
        }
    };

    private void startRefreshing() {
        if (refreshing || !pullRefreshEnable) {
            return;
        }
        refreshing = true;
        if (header != null) {
            header.setVisibility(VISIBLE);
        }
        headerCallback().onStateRefreshing();
        if (listener != null) {
            listener.onRefresh(true);
        }
    }

    private void loadMore() {
        if (!pullLoadEnable || !autoLoadMore || loadComplete || loadingMore || refreshing || listener == null) {
            return;
        }
        loadingMore = true;
        listener.onLoadMore(false);
    }

    /**
     * Unlike the library, where stopRefresh ends only the pull refresh and stopLoadMore ends a
     * load-more, this stub's stopRefresh also clears the load-more flag.
     */
    public void stopRefresh() {
        refreshing = false;
        loadingMore = false;
        headerCallback().onStateFinish();
        if (header != null) {
            header.setVisibility(GONE);
        }
    }

    public void setLoadComplete(boolean complete) {
        boolean before = isFooterShown();
        loadComplete = complete;
        loadingMore = false;
        footerChanged(before);
    }

    public void setPullLoadEnable(boolean enable) {
        boolean before = isFooterShown();
        pullLoadEnable = enable;
        footerChanged(before);
    }

    public void setHideFooterWhenComplete(boolean hide) {
        boolean before = isFooterShown();
        hideFooterWhenComplete = hide;
        footerChanged(before);
    }

    /** Whether a list adapter inside shows its load-more view now. */
    public boolean isFooterShown() {
        return pullLoadEnable && !(loadComplete && hideFooterWhenComplete);
    }

    private void footerChanged(boolean before) {
        if (before != isFooterShown() && content instanceof RecyclerView
                && ((RecyclerView) content).getAdapter() != null) {
            ((RecyclerView) content).getAdapter().notifyDataSetChanged();
        }
    }

    public void setAutoLoadMore(boolean auto) {
        autoLoadMore = auto;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setAutoRefresh(boolean auto) {
        autoRefresh = auto;
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * The library throws when the header view does not implement IHeaderCallBack; this stub
     * accepts any view and sends its header state calls to the do-nothing NO_HEADER.
     */
    public void setCustomHeaderView(View headerView) {
        if (header != null) {
            removeView(header);
        }
        header = headerView;
        header.setVisibility(refreshing ? VISIBLE : GONE);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // The stand-in has no header animation, so these settings have nothing to act on.
    public void setPinnedTime(int pinnedTime) {
    }

    public void setHeadMoveLargestDistence(int distance) {
    }

    public void setMoveForHorizontal(boolean moveForHorizontal) {
    }
}
