/*
 * Displays each bitmap that the image loader delivers as a circular drawable, built with the
 * resources of the view wrapped by the ImageAware, instead of as a plain rectangle.
 */
package com.jallaria.quan.android.views;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Image loader displayer that shows an avatar cut to a circle.
 */
public class AvatarDisplayOptions implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                imageAware.getWrappedView().getResources(), bitmap);
        // Sets the corner radius to half the bitmap's shorter side, which makes the drawable a
        // circle.
        drawable.setCircular(true);
        imageAware.setImageDrawable(drawable);
    }
}
