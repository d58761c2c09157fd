package com.jallaria.quan.android.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable banner item. Unlike the other beans it has a no-argument constructor and is filled
 * through setters.
 */
public class FlashBean implements Parcelable {
    private String title;
    private String url;
    private String image;
    private String subtitle;
    private int sort;
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Parcel values are read by position, so the order title, url, image, subtitle, sort must
     * match writeToParcel.
     */
    public FlashBean(Parcel source) {
        setTitle(source.readString());
        setUrl(source.readString());
        setImage(source.readString());
        setSubtitle(source.readString());
        setSort(source.readInt());
    }

    /**
     * Keep in step with FlashBean(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getUrl());
        dest.writeString(getImage());
        dest.writeString(getSubtitle());
        dest.writeInt(getSort());
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public FlashBean(){}

    /**
     * 图片标题
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<FlashBean> CREATOR = new Creator<FlashBean>() {

        @Override
        public FlashBean createFromParcel(Parcel source) {
            return new FlashBean(source);
        }

        @Override
        public FlashBean[] newArray(int size) {
            return new FlashBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
