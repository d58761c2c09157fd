package com.jallaria.quan.android.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a recent time relative to now ("刚刚", "5分钟前", "3小时前") and an older one, or one in the
 * future, with the given format.
 */
public class DateFormatter {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Context context;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public DateFormatter setContext(Context context) {
        this.context = context;
        return this;
    }

    public DateFormatter setFormat(SimpleDateFormat format) {
        this.format = format;
        return this;
    }

    public String format(Date date) {
        long passed = System.currentTimeMillis() - date.getTime();
        if (passed < 0 || passed >= DAY) {
            return format.format(date);
        }
        if (passed < MINUTE) {
            return "刚刚";
        }
        if (passed < HOUR) {
            return passed / MINUTE + "分钟前";
        }
        return passed / HOUR + "小时前";
    }
}
