/*
 * Shows a ranked list of Coin objects in a RecyclerView through BaseRecyclerAdapter. Both view
 * holder creation paths build a RankViewHolder, and onBindViewHolder passes it to bindItem.
 * bindItem fills rank, names, prices and change, and loads the logo with Universal Image Loader.
 * It also sets a click listener that opens CoinDetailActivity for that coin. The coin list is kept
 * by reference and read by position at each bind.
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
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.CoinDetailActivity;

import java.util.List;

public class CoinRankAdapter extends BaseRecyclerAdapter {
    private Context context;
    private String keyword;
    private List<Coin> coins;

    public CoinRankAdapter(Context context, List<Coin> coins) {
        this.context = context;
        this.coins = coins;
    }

    public RankViewHolder createViewHolder(View v) {
        return new RankViewHolder(v);
    }

    public RankViewHolder inflateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Inflated with a null root, so the layout's root layout_ attributes are not turned into
        // LayoutParams.
        View v = LayoutInflater.from(context).inflate(R.layout.coin_item_layout, null);
        return createViewHolder(v);
    }

    public void bindItem(RankViewHolder viewHolder, int position, boolean isItem) {
        // Declared final so the image displayer and the click listener below can capture it.
        final Coin coin = coins.get(position);
        // Visibility is set in both branches because holders are recycled. Without the else
        // branch, a row hidden for a rank of 0 would stay hidden for the next coin.
        if (coin.getRank() == 0) {
            viewHolder.rankView.setVisibility(View.GONE);
        } else {
            viewHolder.rankView.setVisibility(View.VISIBLE);
        }
        viewHolder.rankView.setText(String.valueOf(coin.getRank()));
        viewHolder.nameView.setText(coin.getName());
        viewHolder.fullNameView.setText(coin.getFullName());
        // Both prices use two decimals, so 1234.5 shows as "￥1234.50".
        viewHolder.priceView.setText("￥" + String.format("%.2f", coin.getPriceCny()));
        viewHolder.priceUsdView.setText("$" + String.format("%.2f", coin.getPriceUsd()));

        // Unlike the prices, the change is joined as text through Double.toString. So 1.5 shows as
        // "+1.5%", and 0.0 shows as "+0.0%" on coin_up.
        if (coin.getChangePercent() >= 0) {
            viewHolder.changeView.setText("+" + coin.getChangePercent() + "%");
            viewHolder.changeView.setBackgroundResource(R.drawable.coin_up);
        } else {
            viewHolder.changeView.setText(coin.getChangePercent() + "%");
            viewHolder.changeView.setBackgroundResource(R.drawable.coin_down);
        }

        // The tag records which logo this holder wants. The displayer below compares against it,
        // so a late bitmap for an earlier coin is not drawn into a reused view.
        viewHolder.iconView.setTag(coin.getLogo());
        // New display options are built on every bind: disk and memory caching, default_avatar on
        // failure, and EXIF orientation applied.
        ImageLoader.getInstance().displayImage(coin.getLogo(), viewHolder.iconView, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware target, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
                        // Only show the bitmap if the recycled view still expects this logo
                        if (target.getWrappedView().getTag().equals(coin.getLogo())) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                })
                .cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar)
                .considerExifParams(true).build());

        ((View)viewHolder.rankView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener on the rank view's parent is replaced at each bind, so it carries
                // the coin bound last. CoinDetailActivity receives name, code, platform and market
                // as string extras.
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
        return coins.size();
    }

    class RankViewHolder extends RecyclerView.ViewHolder {
        TextView rankView;
        TextView nameView;
        TextView fullNameView;
        TextView priceView;
        TextView priceUsdView;
        TextView changeView;
        ImageView iconView;

        public RankViewHolder(View itemView) {
            super(itemView);
            rankView = itemView.findViewById(R.id.rank);
            nameView = itemView.findViewById(R.id.name);
            fullNameView = itemView.findViewById(R.id.fullname);
            priceView = itemView.findViewById(R.id.price);
            priceUsdView = itemView.findViewById(R.id.price_total);
            changeView = itemView.findViewById(R.id.updown);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateViewHolder(parent, viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        bindItem((RankViewHolder) holder, position, isItem);
    }
}
