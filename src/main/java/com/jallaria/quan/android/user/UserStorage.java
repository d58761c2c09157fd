/*
 * Wraps the profile's preferences file: loadProfile builds a new UserProfile from it on each call,
 * and logout clears every key, after which loadProfile returns a logged-out profile with default
 * values.
 */
package com.jallaria.quan.android.user;

import android.content.Context;

/**
 * Loads and clears the stored {@link UserProfile}.
 */
public class UserStorage {
    private final Context context;

    public UserStorage(Context context) {
        this.context = context;
    }

    public UserProfile loadProfile() {
        return UserProfile.load(context.getSharedPreferences(UserProfile.PREFS, Context.MODE_PRIVATE));
    }

    public void logout() {
        context.getSharedPreferences(UserProfile.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
