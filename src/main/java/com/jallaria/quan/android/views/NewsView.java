/*
 * Builds the news feed page: a pull-to-refresh RecyclerView of news items, with an optional
 * carousel of banners as its header. Each pull-down or load-more gesture posts loadNews a moment
 * later, and loadNews requests one page on a background thread. handleResponse reports failures,
 * and handleNewsResponse either replaces the list (on refresh) or appends to it, advancing page.
 * When the response carries banners, showBanners rebuilds the header around a ViewPager whose list
 * is padded with copies at both ends. BannerPageListener then jumps from those copies to the real
 * pages, so swiping wraps around.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.adapters.NewsAdapter;
import com.jallaria.quan.android.adapters.NewsItem;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.views.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsView {
    private Context context;
    private RecyclerView recyclerView;
    private XRefreshView refresher;
    private NewsAdapter newsAdapter;
    private List<NewsItem> items = new ArrayList<>();

    /**
     * Next page to request on load-more. It starts at 1, advances only when a response adds at
     * least one item, and is reset to 1 on refresh.
     */
    private int page = 1;
    private String perPage = "20";

    /**
     * True while a pull-down refresh is in flight: the request then asks for page 1, and the
     * response clears the list instead of appending to it. Cleared after each response.
     */
    private boolean refreshing = false;

    private View rootView; // 自己的View

    public NewsView(Context context) {
        this.context = context;
        initView();
    }

    public View getView() {
        return rootView;
    }

    private void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.news_view, null);
        refresher = rootView.findViewById(R.id.refresher);
        refresher.setCustomHeaderView(new RefreshHeaderView(context));
        refresher.setPinnedTime(1000);
        refresher.setMoveForHorizontal(true);
        refresher.setHeadMoveLargestDistence(context.getResources().getDisplayMetrics().heightPixels / 4);

        recyclerView = rootView.findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(null);

        refresher.setPullRefreshEnable(true);
        refresher.setPullLoadEnable(true);
        // Load-more fires on its own near the end of the list; setLoadComplete in
        // handleNewsResponse turns the footer off once a page comes back empty.
        refresher.setAutoLoadMore(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        newsAdapter = new NewsAdapter(context, items);
        newsAdapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        recyclerView.setAdapter(newsAdapter);

        refresher.setHideFooterWhenComplete(true);
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                // The flag is set inside the delayed runnable, 10 ms after the gesture, just
                // before loadNews, so the request and onPreExecute both see it as true.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = true;
                        loadNews();
                    }
                }, 10);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNews();
                    }
                }, 10);
            }
        });
        // Initial load: refreshing is false and page is 1, so onPreExecute shows the activity's
        // progress dialog for this request.
        loadNews();
    }

    private void loadNews() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("service", "App.News.NewsList");
                // A refresh asks for page 1 without changing page; page is reset only when the
                // refresh response arrives.
                paramMap.put("page", refreshing ? "1" : String.valueOf(page));
                paramMap.put("perpage", perPage);
                return HttpUtil.httpPost(context, "http://api.newsapp.example", paramMap);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }

            protected void handleResponse(String s) {
                // Assumes the view was created with a BaseActivity as its context; the progress
                // dialog is dismissed whether or not the request succeeded.
                BaseActivity activity = (BaseActivity) context;
                if (activity != null)
                    activity.dismissProgress();

                // A null body means the request failed. The flag is cleared and the header stopped
                // here because the return skips the shared reset at the end.
                if (s == null) {
                    showToast(context.getResources().getString(R.string.network_err));
                    refreshing = false;
                    refresher.stopRefresh();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // optInt does not throw on a missing or non-numeric ret. Any getJSONObject or
                    // getString failure below lands in the catch and shows the network-error
                    // toast.
                    if (jsonObject.optInt("ret") == HttpUtil.SUCCESS_CODE) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        handleNewsResponse(data);
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast(context.getResources().getString(R.string.network_err));
                }
                // Shared reset for the success, server-error and parse-failure paths.
                refreshing = false;
                refresher.stopRefresh();
            }

            @Override
            protected void onPreExecute() {
                // Only the first page load (not a refresh, page still 1) gets the blocking
                // progress dialog; load-more and pull-down rely on the list's own indicators.
                if (!refreshing && page == 1) {
                    BaseActivity activity = (BaseActivity) context;
                    if (activity != null)
                        activity.showProgress(R.string.loading);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    private void handleNewsResponse(JSONObject data) {
        // On refresh the old items are dropped before the new page is parsed, so pos below becomes
        // 0 and the whole list is redrawn.
        if (refreshing) {
            this.items.clear();
            page = 1;
        }
        JSONArray array = data.optJSONArray("items");
        // No items: loading is marked complete so the footer stops asking for more, and the list
        // is redrawn in case a refresh has just cleared it. Banners are not touched on this path.
        if (array == null || array.length() == 0) {
            refresher.setLoadComplete(true);
            newsAdapter.notifyDataSetChanged();
            return;
        }
        int pos = items.size();
        int itemcount = 0;
        // Null entries are skipped, so itemcount can be smaller than the array length; only items
        // actually added count toward the insert range and the page advance.
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                NewsItem item = new NewsItem(obj);
                items.add(item);
                itemcount++;
            }
        }
        if (itemcount == 0) {
            refresher.setLoadComplete(true);
        } else {
            ++page;
            refresher.setLoadComplete(false);
        }
        // A list that was empty gets a full redraw; otherwise only the new tail is announced. For
        // example, 20 existing items plus 20 new gives notifyItemRangeInserted(20, 20).
        if (pos == 0) {
            newsAdapter.notifyDataSetChanged();
        } else if (itemcount > 0) {
            newsAdapter.notifyItemRangeInserted(pos, itemcount);
        }
        // The banner header is rebuilt only when the key is present; a value that is present but
        // not an array leaves the current header as it is.
        if (data.has("banners")) {
            array = data.optJSONArray("banners");
            if (array != null) {
                showBanners(array);
            }
        }
        if (refreshing) {
            refresher.stopRefresh();
        }
    }

    ///////// banner //////////
    class BannerItem {
        public String title;
        public String tag;
        public String thumb;
        public String url;
        /**
         * Position of the entry in the server's banners array, counting skipped null entries.
         * Copies added for wrap-around keep the index of the banner they repeat.
         */
        public int index;
    }

    /**
     * Padded list backing the pager, holding the real banners plus wrap-around copies; it is
     * rebuilt on each showBanners call.
     */
    List<BannerItem> banners = new ArrayList<>();
    private ViewPager bannerPager;
    BannerAdapter bannerAdapter;

    private void showBanners(JSONArray array) {
        // An empty banner array removes the header from the news list.
        if (array == null || array.length() == 0) {
            newsAdapter.setHeaderView(null, recyclerView);
            return;
        }
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.banner_layout, null);
        // Header height is 180 dp converted to pixels, e.g. 360 px at density 2.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (180 * context.getResources().getDisplayMetrics().density)));

        bannerPager = layout.findViewById(R.id.pager);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerPager.getLayoutParams();
        int pageWidth = 280;
        // The left margin centres a 280 dp page: at density 2 on a 1080 px wide screen it is (1080
        // - 560) / 2 = 260 px.
        lp.leftMargin = (int) ((context.getResources().getDisplayMetrics().widthPixels
                - pageWidth * context.getResources().getDisplayMetrics().density) / 2);
        bannerPager.setPageMargin((int) (16 * context.getResources().getDisplayMetrics().density));
        bannerAdapter = new BannerAdapter();
        bannerPager.addOnPageChangeListener(new BannerPageListener());
        banners.clear();
        for (int i = 0; i < array.length(); ++i) {
            BannerItem item = new BannerItem();
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                item.title = obj.optString("title");
                item.tag = obj.optString("tag");
                item.thumb = obj.optString("thumb");
                item.url = obj.optString("URL");
                item.index = i;
                banners.add(item);
            }
        }
        // Fewer than three banners are repeated until there are at least three, because the
        // padding below reads positions 0, 1, size-3 and size-4. For example, one banner becomes
        // four copies and A B becomes A B A B.
        while (banners.size() < 3) {
            banners.addAll(banners);
        }
        // Pads both ends with copies: A B C becomes B C A B C A B. The real pages sit at 2 through
        // size-3, position 1 repeats the last banner and size-2 repeats the first.
        banners.add(banners.get(0));
        banners.add(banners.get(1));
        banners.add(0, banners.get(banners.size() - 3));
        banners.add(0, banners.get(banners.size() - 4));
        bannerPager.setAdapter(bannerAdapter);
        // Keeps up to ten pages on each side alive, so neighbouring copies are already built
        // during swipes.
        bannerPager.setOffscreenPageLimit(10);
        // The pager is first placed on the copy of the first banner and hidden; 100 ms later it is
        // shown on position 1, without animation.
        bannerPager.setCurrentItem(banners.size() - 2, false);
        bannerPager.setVisibility(View.INVISIBLE);
        bannerPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                bannerPager.setVisibility(View.VISIBLE);
                bannerPager.setCurrentItem(1, false);
            }
        }, 100);
        newsAdapter.setHeaderView(layout, recyclerView);
        LinePageIndicator indicator = layout.findViewById(R.id.indicator);
        indicator.setViewPager(bannerPager);
        // The indicator is given the number of entries in the server array, not the padded size.
        indicator.setRealCount(array.length());
    }

    class BannerPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once a swipe settles on an edge copy, the pager jumps without animation to the
            // matching real page. In B C A B C A B, settling on 1 moves to 4 and settling on 5
            // moves to 2.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int current = bannerPager.getCurrentItem();
                if (current == 1) {  // 重新切换到真实的最后一张图
                    bannerPager.setCurrentItem(banners.size() - 3, false);
                } else if (current == banners.size() - 2) { // 重新切换到真实的第一张图
                    bannerPager.setCurrentItem(2, false);
                }
            }
        }
    }

    class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return banners.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            RelativeLayout layout = new RelativeLayout(context);
            int pageWidth = 280;
            int pageHeight = 180;
            // Each page is 280 by 180 dp in pixels, matching the header height and the width used
            // for the margin and for getPageWidth.
            pageWidth = (int) (pageWidth * context.getResources().getDisplayMetrics().density);
            pageHeight = (int) (pageHeight * context.getResources().getDisplayMetrics().density);
            container.addView(layout, new ViewGroup.LayoutParams(pageWidth, pageHeight));
            ImageView imageview = new ImageView(context);
            layout.addView(imageview, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView tv = new TextView(context);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            tv.setPadding(padding, 0, padding, padding);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(tv, lp);
            tv.setText(banners.get(position).title);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Images are drawn with 8 dp rounded corners, cached on disk and in memory, and fall
            // back to default_avatar when loading fails.
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer((int) (8 * context.getResources().getDisplayMetrics().density)))
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .showImageOnFail(R.drawable.default_avatar)
                    .considerExifParams(true)
                    .build();
            imageLoader.displayImage(banners.get(position).thumb, imageview, options);
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("share", true);
                    // Reads the banner at the position captured for this page, so a copy opens the
                    // same URL as the real banner it repeats.
                    BannerItem item = banners.get(position);
                    intent.putExtra("share_title", context.getResources().getString(R.string.app_name));
                    intent.putExtra("share_desc", item.title);
                    intent.putExtra("share_link", item.url);
                    intent.putExtra("share_image", item.thumb);

                    intent.putExtra("url", item.url);
                    context.startActivity(intent);
                }
            });
            return layout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 280 dp out of a width of half the screen plus half a page. At
            // density 2 and 1080 px that is 560 / 820, about 0.68 of the pager's width.
            float pageWidth = 280 * context.getResources().getDisplayMetrics().density;
            int totalWidth = (int) ((context.getResources().getDisplayMetrics().widthPixels + pageWidth) / 2);
            return pageWidth / totalWidth;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the banner's original index as text, so copies share the title of the
            // banner they repeat.
            return Integer.toString(banners.get(position).index);
        }
    }

}
