/*
 * Carries one flash item, made of time, date, title, content and a sort number, as a Parcelable.
 * writeToParcel and the Parcel constructor move the five fields in one fixed sequence, and CREATOR
 * lets Android rebuild the bean from that Parcel.
 */
package com.jallaria.quan.android.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable flash item. Unlike the other beans it has a no-argument constructor and is filled
 * through setters.
 */
public class FlashBean implements Parcelable {
    private String time;
    private String date;
    private String title;
    private String content;
    /**
     * Passed through as a plain int; no ordering is applied in this class.
     */
    private int sort;
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Parcel values are read by position, so the order time, date, title, content, sort must
     * match writeToParcel.
     */
    public FlashBean(Parcel source) {
        setTime(source.readString());
        setDate(source.readString());
        setTitle(source.readString());
        setContent(source.readString());
        setSort(source.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written with writeString, so a null field comes back as null after a round
        // trip.
        dest.writeString(getTime());
        dest.writeString(getDate());
        dest.writeString(getTitle());
        dest.writeString(getContent());
        dest.writeInt(getSort());
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Every field stays null or 0 until its setter is called.
     */
    public FlashBean(){}

    /**
     * 时间 (HH:mm)
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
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
