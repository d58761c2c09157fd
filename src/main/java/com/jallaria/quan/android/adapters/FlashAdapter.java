/*
 * Shows FlashBean entries as a vertical timeline in a RecyclerView under sticky date headers. Rows
 * are created through onCreateViewHolder or getViewHolder into FlashViewHolder and then filled by
 * bindItem. Headers are created by createHeaderHolder and filled by bindHeader. getHeaderId turns
 * each entry's date text into the number that decides header grouping. A click on a row opens
 * ShareActivity with that entry attached.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.util.StringChecks;

import java.util.List;

/**
 * A timeline of FlashBean items under sticky headers. Rows next to each other that share the same
 * getDate() string form one group.
 */
public class FlashAdapter extends BaseRecyclerAdapter implements  StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>  {
    private Context context;
    private List<FlashBean> flashes;

    public FlashAdapter(Context context, List<FlashBean> flashes) {
        this.context = context;
        this.flashes = flashes;
    }

    public FlashViewHolder createItemViewHolder(View v) {
        return new FlashViewHolder(v);
    }

    public FlashViewHolder inflateItemViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Inflated against the parent without attaching, so the row keeps the layout's own
        // LayoutParams.
        View v = LayoutInflater.from(context).inflate(R.layout.flash_item_layout, parent, false);
        return createItemViewHolder(v);
    }

    public void bindItem(FlashViewHolder viewHolder, int position, boolean isItem) {
        final FlashBean flash = flashes.get(position);

        // Only the first row hides the line above its indicator and uses the active indicator. The
        // else branch resets both for recycled holders.
        if (position == 0) {
            viewHolder.topLineView.setVisibility(View.INVISIBLE);
            viewHolder.indicatorView.setImageResource(R.drawable.indicator_active);
        } else {
            viewHolder.topLineView.setVisibility(View.VISIBLE);
            viewHolder.indicatorView.setImageResource(R.drawable.indicator);
        }

        viewHolder.timeView.setText(flash.getTime());

        // titleView shows the getTitle() text and is hidden when that is null or empty. The text
        // is still set either way.
        if (StringChecks.isNullOrEmpty(flash.getTitle())) {
            viewHolder.titleView.setVisibility(View.GONE);
        } else {
            viewHolder.titleView.setVisibility(View.VISIBLE);
        }

        viewHolder.titleView.setText(flash.getTitle());
        viewHolder.contentView.setText(flash.getContent());

        // A sort value of 5 or more paints the title and content red. Both branches set the color,
        // so a recycled holder does not keep the previous row's color.
        if (flash.getSort() >= 5) {
            viewHolder.titleView.setTextColor(Color.parseColor("#ee0403"));
            viewHolder.contentView.setTextColor(Color.parseColor("#ee0403"));
        } else {
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.text_color));
            viewHolder.contentView.setTextColor(context.getResources().getColor(R.color.text_color));
        }

        ((View)viewHolder.indicatorView.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sits on the indicator's grandparent view. FlashBean has to fit one
                // of Intent.putExtra's overloads, such as Serializable or Parcelable, for this
                // call to compile.
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("flash", flash);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getAdapterItemCount() {
        return flashes.size();
    }

    // Header id is the date with spaces and dashes removed
    @Override
    public long getHeaderId(int position) {
        // Positions past the end of the list return -1 without reading the list.
        if (position >= flashes.size()) {
            return -1L;
        }

        String date = flashes.get(position).getDate();
        System.out.println("ths id " + date);
        // The date must be non-null and contain only digits, spaces and dashes; otherwise
        // parseLong throws NumberFormatException. For example, "1-2 3" gives 123. Equal date
        // strings give equal ids. Different strings that reduce to the same digits also share an
        // id.
        return Long.parseLong(date.replace(" ", "").replace("-", ""));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateHeaderViewHolder only returns HeaderViewHolder.
        bindHeader((HeaderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createItemViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateItemViewHolder(parent, viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        // The cast holds because both creation paths, onCreateViewHolder and getViewHolder, return
        // FlashViewHolder.
        bindItem((FlashViewHolder) holder, position, isItem);
    }

    class FlashViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView titleView;
        TextView contentView;
        View topLineView;
        ImageView indicatorView;

        public FlashViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            contentView = itemView.findViewById(R.id.content);
            topLineView = itemView.findViewById(R.id.top_line);
            indicatorView = itemView.findViewById(R.id.indicator);
        }
    }

    public HeaderViewHolder createHeaderHolder(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.flash_header, parent, false);
        return new HeaderViewHolder(v);
    }

    public void bindHeader(HeaderViewHolder viewHolder, int position) {

        // Uses the same bound check as getHeaderId and leaves the header text unchanged for
        // positions past the end.
        if (position >= flashes.size()) {
            return;
        }

        // HeaderViewHolder caches no views, so the text view is looked up on each bind.
        TextView textView = viewHolder.itemView.findViewById(R.id.header_text);
        textView.setText(flashes.get(position).getDate());

    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
