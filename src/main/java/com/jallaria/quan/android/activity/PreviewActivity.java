/*
 * bindPreview makes a tap on an image start this screen with the URL array and the tapped index as
 * extras. onCreate sets the window to full screen, reads the extras, and gives the ViewPager an
 * adapter that builds one ImageView per page, loaded through the shared ImageLoader. The adapter
 * reads the urls field, so that field must be set before the adapter is attached.
 */
package com.jallaria.quan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jallaria.quan.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen pager of a post's images, opened at the tapped one.
 */
public class PreviewActivity extends BaseActivity {

    /**
     * Read from the "urls" extra; getCount takes its length, so the extra must be present.
     */
    private String[] urls;

    /**
     * A tap on view opens the preview of urls (a post's img split on ",") at index.
     */
    public static void bindPreview(final Context context, final int index, ImageView view, final String[] urls) {
        // The listener captures urls and index; a later call on the same view replaces it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PreviewActivity.class);
                intent.putExtra("urls", urls);
                intent.putExtra("index", index);
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are set before the content view is made.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);

        urls = getIntent().getStringArrayExtra("urls");
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ImageAdapter());
        // false jumps to the tapped page without a scroll; a missing "index" opens the first
        // image.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0), false);
    }

    class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new view is made for each page; destroyItem removes pages the pager drops.
            ImageView imageView = new ImageView(PreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // No options are passed, so the default display options from the application's init
            // apply: memory and disk caching.
            ImageLoader.getInstance().displayImage(urls[position], imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the page key, so identity is the test.
            return view == object;
        }
    }
}
