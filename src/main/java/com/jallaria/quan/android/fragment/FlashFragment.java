/*
 * Holds a two-page ViewPager, with a flash list on page 0 and a news view on page 1, under two
 * clickable titles and a sliding indicator. The indicator's start position and travel distance are
 * measured once, after the titles are laid out. onPageScrolled then moves the indicator in
 * proportion to the scroll, and onPageSelected marks the matching title as selected. The pager
 * adapter returns the content views of the two page objects created in onCreateView, so they are
 * reused each time a page is added back.
 */
package com.jallaria.quan.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.views.FlashListView;
import com.jallaria.quan.android.views.NewsView;

/**
 * 快讯列表
 */

public class FlashFragment extends BaseFragment {

    private ViewPager pager;
    private FlashPagerAdapter pagerAdapter;
    private FlashListView flashList;
    private NewsView newsList;
    private View flashTitle;
    private View newsTitle;
    private View indicator;
    /**
     * Translation that centres the indicator under the flash title.
     */
    private int indicatorStartX;
    private int indicatorEndX;
    /**
     * Distance the indicator moves from the flash position to the news position; set in the layout
     * listener.
     */
    private int indicatorTravel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flash_layout, null);
        pager = view.findViewById(R.id.pager);
        // With only two pages, a limit of 2 keeps both attached while swiping.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = new FlashPagerAdapter();
        pager.setAdapter(pagerAdapter);

        flashList = new FlashListView(getActivity());
        newsList = new NewsView(getActivity());

        pager.setOnPageChangeListener(pageChangeListener);
        flashTitle = view.findViewById(R.id.flash_title);
        newsTitle = view.findViewById(R.id.news_title);
        indicator = view.findViewById(R.id.indicator);

        // position the indicator under the first title once the titles are laid out
        flashTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measuring waits until the title has a real size; earlier layout passes leave the
                // listener in place.
                if (flashTitle.getWidth() > 0 && flashTitle.getHeight() > 0) {
                    indicatorStartX = flashTitle.getLeft() + (flashTitle.getWidth() - indicator.getWidth()) / 2;
                    indicatorEndX = newsTitle.getRight() - (newsTitle.getWidth() - indicator.getWidth()) / 2;
                    // Example: flash title at 0..200, news title at 200..400, indicator 40 wide
                    // gives start 80, end 320 and travel 200, so the final translation of 280
                    // centres it under the news title.
                    indicatorTravel = indicatorEndX - indicatorStartX - indicator.getWidth();
                    indicator.setTranslationX(indicatorStartX);
                    indicator.setVisibility(View.VISIBLE);
                    // Removing the listener makes the measurement run only once.
                    flashTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        flashTitle.setSelected(true);
        flashTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0, true);
            }
        });
        newsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1, true);
            }
        });

        return view;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            System.out.println("scroll " + position + " " + positionOffsetPixels);
            if (position == 0) {
                // Multiplying before dividing keeps integer precision: with travel 200 and a 1080
                // px screen, an offset of 540 px moves the indicator 100.
                int offset = positionOffsetPixels * indicatorTravel / getResources().getDisplayMetrics().widthPixels;
                indicator.setTranslationX(indicatorStartX + offset);
            } else {
                // Any position past 0 pins the indicator at the news end.
                indicator.setTranslationX(indicatorStartX + indicatorTravel);
            }
        }

        @Override
        public void onPageSelected(int position) {
            flashTitle.setSelected(position == 0);
            newsTitle.setSelected(position == 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void refreshFlashList() {
        // Does nothing when the fragment is not attached.
        if(!isAdded()) return;
        flashList.refresh();
    }

    class FlashPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = null;
            // Page 0 is the flash list's content view; every other position gets the news view.
            if (position == 0) {
                view = flashList.getContentView();
            } else {
                view = newsList.getView();
            }

            container.addView(view, new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "快讯";
            }
            // Every position other than 0 gets the second title.
            return "头条";
        }
    }
}
