// Stand-in for the XRefreshView library's RecyclerView adapter base (com.andview.refreshview), which no registry
// serves. It puts an optional header view before the items and the load-more view after them (while the
// XRefreshView around the list shows it). Subclasses give the holder for the header/footer view, the item holder,
// the item binding, the item count and the item view type.
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.andview.refreshview.XRefreshView;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = -2;

    // Each header view gets its own type, so a holder made for an earlier header view is not reused for it.
    private int headerType = -3;

    private View headerView;
    private View footerView;
    private boolean footerEnabled = true;
    private RecyclerView recyclerView;

    public abstract RecyclerView.ViewHolder getViewHolder(View view);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem);

    public abstract int getAdapterItemCount();

    public int getAdapterItemViewType(int position) {
        return 0;
    }

    public void setHeaderView(View header, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        headerView = header;
        headerType--;
        notifyDataSetChanged();
    }

    public void setCustomLoadMoreView(View footer) {
        footerView = footer;
        notifyDataSetChanged();
    }

    /** Shows (true) or hides (false) the load-more view. */
    public void insideEnableFooter(boolean enable) {
        footerEnabled = enable;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    private boolean footerShown() {
        if (footerView == null || !footerEnabled) {
            return false;
        }
        return recyclerView != null && recyclerView.getParent() instanceof XRefreshView
                && ((XRefreshView) recyclerView.getParent()).isFooterShown();
    }

    @Override
    public int getItemCount() {
        return headerCount() + getAdapterItemCount() + (footerShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return headerType;
        }
        if (position - headerCount() >= getAdapterItemCount()) {
            return TYPE_FOOTER;
        }
        return getAdapterItemViewType(position - headerCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerType) {
            return getViewHolder(headerView);
        }
        if (viewType == TYPE_FOOTER) {
            return getViewHolder(footerView);
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type != headerType && type != TYPE_FOOTER) {
            onBindViewHolder(holder, position - headerCount(), true);
        }
    }
}
