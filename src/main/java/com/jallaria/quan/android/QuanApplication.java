package com.jallaria.quan.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises the image loader once, before any screen uses it.
 */
public class QuanApplication extends Application {

  @Override public void onCreate() {
    super.onCreate();
    // Images are kept on disk too, so a shown image can be saved from the disk cache.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();
    ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
        .defaultDisplayImageOptions(options)
        .build());
  }
}
