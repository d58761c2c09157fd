/*
 * Shows NewsItem rows with a hit count, a title, the source and publish time, and a rounded
 * thumbnail. When a search keyword is set, each case-sensitive match in the title is wrapped in
 * red markup and rendered through Html.fromHtml. A null or empty keyword leaves titles as plain
 * text. Tapping a row opens WebActivity with the article URL and share extras. Thumbnails go
 * through TagCheckingBitmapDisplayer, which displays a bitmap only while the view's tag still
 * equals that item's thumb URL.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends BaseRecyclerAdapter {
    private Context context;

    private List<NewsItem> items;

    private String searchKeyword;
    /**
     * Created once in the constructor with the pattern yyyy-MM-dd HH:mm and reused on every bind.
     */
    private DateFormatter formatter;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return newHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateItemHolder(parent, viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position, boolean isItem) {
        bindItem((NewsViewHolder) baseHolder, position, isItem);
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView titleView;
        TextView timeView;
        TextView hitsView;

        public NewsViewHolder(View v) {
            super(v);
            thumbView = v.findViewById(R.id.thumb);
            titleView = v.findViewById(R.id.title);
            timeView = v.findViewById(R.id.from_n_time);
            hitsView = v.findViewById(R.id.hits);
        }
    }

    public NewsAdapter(Context context, List<NewsItem> items) {
        this.context = context;
        this.items = items;

        formatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
    }

    public NewsViewHolder newHolder(View itemView) {
        return new NewsViewHolder(itemView);
    }

    public NewsViewHolder inflateItemHolder(ViewGroup parent, int viewType, boolean isItem) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.news_item_layout, parent, false);
        return newHolder(itemView);
    }

    public void bindItem(NewsViewHolder holder, int position, boolean isItem) {
        final NewsItem item = items.get(position);
        // Hits is a String, so this uses the text overload of setText, not a resource id.
        holder.hitsView.setText(item.getHits());

        if(!StringChecks.isNullOrEmpty(this.searchKeyword)) {
            // Wrap every occurrence of the keyword in a red font tag
            String text = item.getTitle();
            String markedKeyword = "<font color=\"#ff0000\">" + this.searchKeyword + "</font>";
            // Each search restarts after the markup just inserted, so the keyword inside the new
            // font tag is never matched again. For "BTC and BTC", the first match at 0 gives a
            // 32-character tag, so start becomes 32 and the second match is found at 37.
            int start = 0;
            while(true) {
                int index = text.indexOf(this.searchKeyword, start);
                if(index == -1) {
                    break;
                }

                String prefix = text.substring(0, index);
                String suffix = markedKeyword + text.substring(index + this.searchKeyword.length());
                start = index + markedKeyword.length();

                text = prefix + suffix;
            }

            holder.titleView.setText(Html.fromHtml(text));
        } else {
            holder.titleView.setText(item.getTitle());
        }

        Date date = new Date();
        // The date string is read as seconds since the epoch and scaled to milliseconds, so
        // "1500000000" becomes 1500000000000. An empty or non-numeric date makes parseLong throw
        // NumberFormatException.
        date.setTime(Long.parseLong(item.getDate()) * 1000);

        holder.timeView.setText(item.getCopyfrom() + "   " + formatter.format(date));
        // The click goes on the thumbnail's parent container and is recreated on each bind so that
        // it captures the current item.
        View container = (View) holder.thumbView.getParent();
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("share", true);
                intent.putExtra("share_title", item.getTitle());
                intent.putExtra("share_desc", item.getDescription());
                intent.putExtra("share_link", item.getUrl());
                intent.putExtra("share_image", item.getThumb());

                intent.putExtra("url", item.getUrl());
                context.startActivity(intent);
            }
        });

        // Options are built per bind because the displayer carries this item's thumb URL for the
        // tag check. The corner radius is 8dp in pixels, for example 24px at density 3.0.
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(new TagCheckingBitmapDisplayer((int) (8 * (context.getResources().getDisplayMetrics().density)), item.getThumb())).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();
        // The tag must be set before displayImage so that the displayer's comparison sees the
        // current URL.
        holder.thumbView.setTag(item.getThumb());
        ImageLoader.getInstance().displayImage(item.getThumb(), holder.thumbView, options);
    }

    @Override
    public int getAdapterItemCount() {
        return items.size();
    }


    // Only shows the bitmap if the view has not been recycled for another image
    class TagCheckingBitmapDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
        /**
         * The thumb URL this displayer was built for, compared against the view's tag when the
         * bitmap arrives.
         */
        String tag;

        public TagCheckingBitmapDisplayer(int cornerRadiusPixels, String tag) {
            super(cornerRadiusPixels);
            this.tag = tag;
        }

        @Override
        public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
            // On a mismatch the bitmap is not drawn, and the view keeps whatever the newer load
            // puts there.
            if (imageAware.getWrappedView().getTag().equals(tag)) {
                super.display(bitmap, imageAware, loadedFrom);
            }
        }
    }
}
