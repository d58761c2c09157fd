/*
 * Shows a list of CoinTicker rows in a RecyclerView through BaseRecyclerAdapter, with sticky
 * headers. Both row creation paths, onCreateViewHolder and getViewHolder, build an ItemViewHolder.
 * onBindViewHolder hands it to bindItem, which formats amount or volume, prices and change for one
 * ticker. The expanded flag decides whether getAdapterItemCount reports the whole list or zero,
 * and setExpanded changes that flag and refreshes. Headers use a separate GroupViewHolder, which
 * is inflated but given no per-position data.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.jallaria.quan.android.R;

import java.math.BigDecimal;
import java.util.List;

public class BourseAdapter extends BaseRecyclerAdapter implements
        StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, so changes made to it show up after a notify call.
     */
    private List<CoinTicker> items;
    private Context context;
    /**
     * Starts true. While false, the adapter reports zero rows but keeps the list, so expanding
     * again shows the same items.
     */
    private boolean expanded = true;
    /**
     * Screen width and density are read once in the constructor and used in bindItem to cap the
     * name width.
     */
    private int screenWidth;
    private float density;

    public BourseAdapter(Context context, List<CoinTicker> items) {
        this.context = context;
        this.items = items;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setExpanded(boolean expanded) {
        // notifyDataSetChanged() runs only when the flag actually changes. Repeated calls with
        // the same value do nothing.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            notifyDataSetChanged();
        }
    }

    public ItemViewHolder createItemViewHolder(View v) {
        return new ItemViewHolder(v);
    }

    public ItemViewHolder inflateItemViewHolder(ViewGroup viewGroup, int viewType, boolean isItem) {
        // Inflated with a null root, so the layout's root layout_ attributes are not turned into
        // LayoutParams. viewGroup and viewType do not change the result.
        View v = LayoutInflater.from(context).inflate(R.layout.bourse_item_layout, null);
        return createItemViewHolder(v);
    }

    public void bindItem(ItemViewHolder viewHolder, int position, boolean isItem) {

        CoinTicker coinTicker = items.get(position);

        viewHolder.codeView.setText(coinTicker.getMarket().toUpperCase());


        // Rows whose platform name equals this literal show getAmount() with a yuan sign. All
        // other rows show getVolume24h() with the 量 prefix.
        if (coinTicker.getPlatformName().equals("全网")) {


            // A value is scaled by the first threshold it exceeds. 250000000 becomes 2.5 and shows
            // "￥2.50亿", and 56789 shows "￥5.68万". Exactly 10000 is not above 10000, so it stays
            // "￥10000.00".
            if (coinTicker.getAmount() > 100000000) {
                viewHolder.amountView.setText(String.format("￥%.2f亿",
                        coinTicker.getAmount() / 100000000));
            } else if (coinTicker.getAmount() > 10000) {
                viewHolder.amountView.setText(String.format("￥%.2f万",
                        coinTicker.getAmount() / 10000));
            } else {
                viewHolder.amountView.setText(String.format("￥%.2f",
                        coinTicker.getAmount()));
            }
        } else {

            // Same thresholds as the amount branch, so 123456789 becomes "量1.23亿".
            if (coinTicker.getVolume24h() > 100000000) {
                viewHolder.amountView.setText(String.format("量%.2f亿",
                        coinTicker.getVolume24h() / 100000000));
            } else if (coinTicker.getVolume24h() > 10000) {
                viewHolder.amountView.setText(String.format("量%.2f万",
                        coinTicker.getVolume24h() / 10000));
            } else {
                viewHolder.amountView.setText(String.format("量%.2f",
                        coinTicker.getVolume24h()));
            }
        }


        // The market check ignores case, so USD and USDT both get a dollar sign. Any other market
        // prints its lowercase name and a comma before the price, as in "btc,0.0321".
        if (coinTicker.getMarket().toLowerCase().equals("usd") || coinTicker.getMarket().toLowerCase().equals("usdt")) {
            viewHolder.priceUsdView.setText("$" + trimDecimal(coinTicker.getPrice()));
        } else {
            viewHolder.priceUsdView.setText(coinTicker.getMarket().toLowerCase() + "," + trimDecimal(coinTicker.getPrice()));
        }

        viewHolder.priceCnyView.setText("￥" + trimDecimal(coinTicker.getPriceCny()));

        // Zero counts as a rise, so 0 shows "+0.00%" on coin_up. -1.234 shows "-1.23%" on
        // coin_down, and the minus sign comes from the format itself.
        if (coinTicker.getChangePercent() >= 0) {
            viewHolder.changeView.setText(String.format("+%.2f%%", coinTicker.getChangePercent()));
            viewHolder.changeView.setBackgroundResource(R.drawable.coin_up);
        } else {
            viewHolder.changeView.setText(String.format("%.2f%%", coinTicker.getChangePercent()));
            viewHolder.changeView.setBackgroundResource(R.drawable.coin_down);
        }

        //根据屏幕调整name长度
        viewHolder.nameView.setMaxWidth(screenWidth / 3 - (int) (30 * density));

        viewHolder.nameView.setText(coinTicker.getPlatformName());


    }

    // Plain decimal text without trailing zeros or a trailing point
    public static String trimDecimal(double v) {

        // valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its full binary
        // expansion. NaN or infinite input makes it throw NumberFormatException.
        BigDecimal bigDecimal = BigDecimal.valueOf(v);

        // toPlainString avoids exponent notation: 1e-5 becomes "0.000010" here and "0.00001" after
        // trimming.
        String decimal = bigDecimal.toPlainString();
        if (decimal.contains(".")) {

            // The loop cannot run past the start, because the text contains a point and the point
            // stops it. "12.500" trims to "12.5", and "3.0" trims to "3." before the point is
            // dropped below.
            int pos = decimal.length() - 1;
            while (decimal.charAt(pos) == '0') {
                --pos;
            }
            String subDecimal = decimal.substring(0, pos + 1);
            if (subDecimal.endsWith(".")) {
                return subDecimal.substring(0, subDecimal.length() - 1);
            }
            return subDecimal;
        }
        // Only reached when the plain text has no point, as for 1e20, which prints as a 21-digit
        // integer.
        return decimal;
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.coin_detail_group, viewGroup, false);
        return new GroupViewHolder(v);
    }

    /**
     * Headers keep what the coin_detail_group layout shows, since no data is bound per position.
     */
    public void bindGroup(GroupViewHolder viewHolder, int position) {
    }

    @Override
    public int getAdapterItemCount() {
        if (expanded) {
            return items.size();
        } else {
            return 0;
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView codeView;
        TextView amountView;
        TextView priceCnyView;
        TextView priceUsdView;
        TextView changeView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            codeView = itemView.findViewById(R.id.code);
            amountView = itemView.findViewById(R.id.amount);
            priceCnyView = itemView.findViewById(R.id.price_cny);
            priceUsdView = itemView.findViewById(R.id.price_usd);
            changeView = itemView.findViewById(R.id.updown);
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        public GroupViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Position 0 gets id -1 and every other position gets 1, so all rows after the first share
        // one header id.
        if (position == 0) {
            return -1L;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createGroupViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateHeaderViewHolder only returns GroupViewHolder.
        bindGroup((GroupViewHolder) holder, position);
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
        // ItemViewHolder.
        bindItem((ItemViewHolder) holder, position, isItem);
    }
}
