/*
 * Turns a list of Coin objects into search-result rows under one sticky header. The
 * BaseRecyclerAdapter and sticky-header callbacks hand off to the public inflate and bind methods,
 * which do the work. Binding a row fills in the name, the full name, the CNY and USD prices, the
 * platform with its volume, and the change, coloured by its sign. It then loads the logo without
 * blocking and sets a click on the row that opens CoinDetailActivity for that coin. Because
 * getHeaderId returns the same id for every position, all rows share a single header.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.CoinDetailActivity;

import java.util.List;

public class CoinSearchAdapter extends BaseRecyclerAdapter implements StickyRecyclerHeadersAdapter {

    /**
     * Used both to inflate rows and headers and to start the detail activity from a row click.
     */
    private Context context;

    private String keyword;

    /**
     * Held as passed to the constructor; positions index it directly and its size is the row
     * count, so rows and list must change together.
     */
    private List<Coin> items;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return newViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The header is a static layout; bindHeaderItem leaves it untouched.
        return inflateHeader(parent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateItem(parent, viewType, isItem);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        bindHeaderItem((HeaderViewHolder) baseHolder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position, boolean isItem) {
        bindItem((CoinViewHolder) baseHolder, position, isItem);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    class CoinViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView codeView;
        TextView volumeView;
        TextView priceView;
        TextView priceUsdView;

        TextView changeView;

        ImageView iconView;

        public CoinViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.the_name);
            codeView = v.findViewById(R.id.the_code);
            volumeView = v.findViewById(R.id.the_all);
            priceView = v.findViewById(R.id.price);
            priceUsdView = v.findViewById(R.id.price_total);
            changeView = v.findViewById(R.id.updown);
            iconView = v.findViewById(R.id.icon);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    public HeaderViewHolder inflateHeader(ViewGroup parent) {
        // With a null root, the attributes on the layout's own root element are not applied, and
        // RecyclerView supplies default layout params instead.
        View v = LayoutInflater.from(context).inflate(R.layout.search_coin_group_header, null);
        return new HeaderViewHolder(v);
    }

    public CoinSearchAdapter(Context context, List<Coin> items) {
        this.context = context;
        this.items = items;
    }

    public CoinViewHolder newViewHolder(View itemView) {
        return new CoinViewHolder(itemView);
    }

    public CoinViewHolder inflateItem(ViewGroup parent, int viewType, boolean isItem) {
        View v = LayoutInflater.from(context).inflate(R.layout.search_coin_item_layout, null);
        return newViewHolder(v);
    }

    public void bindHeaderItem(HeaderViewHolder holder, int position) {

    }

    /**
     * The row for a position always shows items.get(position); isItem does not affect the result.
     */
    public void bindItem(CoinViewHolder holder, int position, boolean isItem) {
        final Coin coin = items.get(position);
        holder.nameView.setText(coin.getName());
        holder.codeView.setText(coin.getFullName());

        // Prices get two decimals in the default locale, so 1234.5 shows as ￥1234.50.
        holder.priceView.setText("￥" + String.format("%.2f", coin.getPriceCny()));
        holder.priceUsdView.setText("$" + String.format("%.2f", coin.getPriceUsd()));
        // Dividing by 1E8 expresses the volume in units of 亿, so a volume of 2500000000 shows as
        // "platform,￥25.00亿".
        holder.volumeView.setText(coin.getPlatformName() + ",￥" + String.format("%.2f", coin.getVolume() / 1E8) + "亿");
        // A change of exactly zero counts as a rise: it gets a "+" and the up background. The
        // value is appended unrounded, so 3.25 shows as +3.25%.
        if(coin.getChangePercent() >= 0) {
            holder.changeView.setText("+" + coin.getChangePercent() + "%");
            holder.changeView.setBackgroundResource(R.drawable.coin_up);
        } else {
            holder.changeView.setText(coin.getChangePercent() + "%");
            holder.changeView.setBackgroundResource(R.drawable.coin_down);
        }

        // The tag must hold this coin's logo URL before the load starts, because the displayer
        // below compares against it.
        holder.iconView.setTag(coin.getLogo());
        // Only shows the icon if the view has not been recycled for another coin
        ImageLoader.getInstance().displayImage(coin.getLogo(), holder.iconView, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(new com.nostra13.universalimageloader.core.display.BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
                        // If the row has been rebound to a different coin before the image
                        // arrives, the tag now holds the other logo and this bitmap is dropped.
                        if (imageAware.getWrappedView().getTag().equals(coin.getLogo())) {
                            imageAware.setImageBitmap(bitmap);
                        }
                    }
                }).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build()
        );
        ((View) holder.changeView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CoinDetailActivity.class);
                intent.putExtra("name", coin.getName());
                intent.putExtra("code", coin.getCode());
                intent.putExtra("platform", coin.getPlatform());
                intent.putExtra("market", coin.getMarket());

                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getAdapterItemCount() {
        return items.size();
    }

    @Override
    public long getHeaderId(int position) {
        // Returning a constant puts every row in one header group, so only one header appears.
        return 1;
    }
}
