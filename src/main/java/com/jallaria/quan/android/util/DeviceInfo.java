/*
 * Returns an id for this installation that is made on the first call and read back from the
 * private "device" preferences on every later call.
 */
package com.jallaria.quan.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A stable id for this installation, made once and kept in SharedPreferences.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = preferences.getString("id", "");
        // A missing key yields the empty default, and only then is a new id made and stored, so a
        // stored id is never replaced.
        if (id.isEmpty()) {
            id = RandomStrings.randomAlphanumeric(16);
            preferences.edit().putString("id", id).commit();
        }
        return id;
    }
}
