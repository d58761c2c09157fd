/*
 * Holds one user's profile as read from a JSON object, for use by FollowUserAdapter. String fields
 * use optString, so missing keys give empty strings. The two int codes use optInt, so a missing or
 * non-numeric value gives 0. behavior decides the follow icon and userStatus decides the
 * verification badge and name colour.
 */
package com.jallaria.quan.android.adapters;

import org.json.JSONObject;

public class UserInfo {

    /**
     * FollowUserAdapter reads 0 as not followed, 1 as followed (or mutual in a fan list), and any
     * other value as mutual.
     */
    private int behavior;
    private String uid;
    private String realname;
    private String realavatar;
    /**
     * 0 means no badge; 1 and any other nonzero value select one of two badge images.
     */
    private int userStatus;
    private String summary;
    private String date;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getRealavatar() {
        return realavatar;
    }

    public void setRealavatar(String realavatar) {
        this.realavatar = realavatar;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    /**
     * The summary comes from the key "realsummary" and the status from "userstatus". Because
     * missing ints default to 0, a user with no status shows no badge and a user with no behavior
     * shows the follow icon.
     */
    public UserInfo(JSONObject item) {
        setUid(item.optString("uid"));
        setRealname(item.optString("realname"));
        setRealavatar(item.optString("realavatar"));
        setUserStatus(item.optInt("userstatus"));
        setSummary(item.optString("realsummary"));
        setBehavior(item.optInt("behavior"));
        setDate(item.optString("date"));
    }
}
