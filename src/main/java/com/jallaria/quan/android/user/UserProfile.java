/*
 * Holds the user's fields with defaults of empty strings, zeros and status "0". fromJson and
 * updateFrom read the server's keys, load reads the same keys from SharedPreferences, and
 * saveToPreferences writes all twelve fields back. The JSON keys and preference keys are the same
 * strings, so any field added must be added to updateFrom, load and saveToPreferences alike.
 * Whether a user is logged in depends only on the token being non-empty.
 */
package com.jallaria.quan.android.user;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in user: the anonymous identity (aid, nickname, avatar), the session token and the
 * real profile. Kept in SharedPreferences by {@link #saveToPreferences(Context)}.
 */
public class UserProfile {
    /**
     * Package-private so UserStorage can read and clear the same file.
     */
    static final String PREFS = "user_profile";

    /**
     * A new profile starts with the same defaults that load uses for missing keys, so a fresh
     * profile and a cleared file look the same.
     */
    private String aid = "";
    private String token = "";
    private String nickname = "";
    private String avatar = "";
    private String uid = "";
    private String realName = "";
    private String realAvatar = "";
    private String realSummary = "";
    private int follow;
    private int follower;
    private int certificationSum;
    private String userStatus = "0";

    /**
     * The user object that login returns becomes a profile.
     */
    public static UserProfile fromJson(JSONObject data) {
        UserProfile profile = new UserProfile();
        profile.updateFrom(data);
        return profile;
    }

    /**
     * After UserStorage.logout clears the file, every key falls back to its default and the token
     * is empty, so the loaded profile is logged out.
     */
    static UserProfile load(SharedPreferences preferences) {
        UserProfile profile = new UserProfile();
        profile.aid = preferences.getString("aid", "");
        profile.token = preferences.getString("token", "");
        profile.nickname = preferences.getString("nickname", "");
        profile.avatar = preferences.getString("avatar", "");
        profile.uid = preferences.getString("uid", "");
        profile.realName = preferences.getString("realname", "");
        profile.realAvatar = preferences.getString("realavatar", "");
        profile.realSummary = preferences.getString("realsummary", "");
        profile.follow = preferences.getInt("follow", 0);
        profile.follower = preferences.getInt("follower", 0);
        profile.certificationSum = preferences.getInt("certificationSum", 0);
        profile.userStatus = preferences.getString("userstatus", "0");
        return profile;
    }

    /**
     * Takes every field the data holds and keeps the others.
     */
    public void updateFrom(JSONObject data) {
        // optString returns the current value when the key is absent; for example,
        // {"nickname":"x"} changes only the nickname.
        aid = data.optString("aid", aid);
        token = data.optString("token", token);
        nickname = data.optString("nickname", nickname);
        avatar = data.optString("avatar", avatar);
        uid = data.optString("uid", uid);
        realName = data.optString("realname", realName);
        realAvatar = data.optString("realavatar", realAvatar);
        realSummary = data.optString("realsummary", realSummary);
        follow = data.optInt("follow", follow);
        follower = data.optInt("follower", follower);
        certificationSum = data.optInt("certificationSum", certificationSum);
        userStatus = data.optString("userstatus", userStatus);
    }

    public void saveToPreferences(Context context) {
        // commit writes synchronously, so a load that follows this call sees the values; callers
        // broadcast only after it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("aid", aid)
                .putString("token", token)
                .putString("nickname", nickname)
                .putString("avatar", avatar)
                .putString("uid", uid)
                .putString("realname", realName)
                .putString("realavatar", realAvatar)
                .putString("realsummary", realSummary)
                .putInt("follow", follow)
                .putInt("follower", follower)
                .putInt("certificationSum", certificationSum)
                .putString("userstatus", userStatus)
                .commit();
    }

    public boolean isLoggedIn() {
        // Returns false for the empty default token, so a profile loaded from a cleared file is
        // never logged in.
        return token != null && !token.isEmpty();
    }

    public String getAid() {
        return aid;
    }

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUid() {
        return uid;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRealAvatar() {
        return realAvatar;
    }

    public void setRealAvatar(String realAvatar) {
        this.realAvatar = realAvatar;
    }

    public String getRealSummary() {
        return realSummary;
    }

    public void setRealSummary(String realSummary) {
        this.realSummary = realSummary;
    }

    public int getFollow() {
        return follow;
    }

    public int getFollower() {
        return follower;
    }

    public int getCertificationSum() {
        return certificationSum;
    }

    public String getUserStatus() {
        return userStatus;
    }
}
