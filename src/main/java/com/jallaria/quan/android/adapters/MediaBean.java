/*
 * A media item built from a JSON object or a Parcel and written back to a Parcel. Four keys,
 * userstatus, realname, realavatar and zstate, are read only when present and not JSON null, and
 * the rest use the optString and optInt defaults. zstate is kept as its raw text. getZstate parses
 * it to an int for callers, and getZstateText hands the raw text, null included, to writeToParcel.
 */
package com.jallaria.quan.android.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.jallaria.quan.android.util.StringChecks;

public class MediaBean implements Parcelable{

    private String title;
    private String mediaId;
    private String uid;
    private String userStatus;
    private String content;
    private String realName;
    private String img;
    private String realAvatar;
    private String date;
    private int comment;
    private String hot;
    private int approval;
    /**
     * Stays null when the JSON key is absent or null.
     */
    private String zstate;
    private String focus;
    private String type;
    private String description;
    private String url;
    private int collect;
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Null or empty text counts as 0. Any other text goes to Integer.parseInt, which throws
     * NumberFormatException for a non-integer value such as "1.0".
     */
    public int getZstate() {
        if(StringChecks.isNullOrEmpty(zstate)){
            return 0;
        }
        return Integer.parseInt(zstate);
    }

    /**
     * writeToParcel uses this raw value, so a null or empty state survives a Parcel round trip
     * unchanged rather than becoming "0".
     */
    public String getZstateText() {
        return zstate;
    }

    public void setZstate(String zstate) {
        this.zstate = zstate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The isNull checks matter because optString turns a JSON null into the text "null". That text
     * would then be shown, and for zstate it would make getZstate throw.
     */
    public MediaBean(JSONObject json) {
        setMediaId(json.optString("media_id"));
        setUid(json.optString("uid"));
        if (json.has("userstatus") && !json.isNull("userstatus")) {
            setUserStatus(json.optString("userstatus"));
        } else {
            // An absent or null userstatus defaults to "0". realName, realAvatar and zstate have
            // no default and stay null.
            setUserStatus("0");
        }
        setContent(json.optString("content"));
        if (json.has("realname") && !json.isNull("realname")) {
            setRealName(json.optString("realname"));
        }
        setImg(json.optString("img"));
        if (json.has("realavatar") && !json.isNull("realavatar")) {
            setRealAvatar(json.optString("realavatar"));
        }
        setDate(json.optString("date"));
        // JSON reads focus before type, while the Parcel order puts type before focus. Only the
        // Parcel constructor and writeToParcel must agree with each other.
        setFocus(json.optString("focus"));
        if (json.has("zstate") && !json.isNull("zstate")) {
            setZstate(json.optString("zstate"));
        }
        setApproval(json.optInt("approval"));
        setComment(json.optInt("comment"));
        setHot(json.optString("hot"));
        setType(json.optString("type"));
        setDescription(json.optString("description"));
        setTitle(json.optString("title"));
        setUrl(json.optString("url"));
        setCollect(json.optInt("collect"));
    }

    public int getCollect() {
        return collect;
    }

    public void setCollect(int collect) {
        this.collect = collect;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    public String getHot() {
        return hot;
    }

    public void setHot(String hot) {
        this.hot = hot;
    }

    public int getApproval() {
        return approval;
    }

    public void setApproval(int approval) {
        this.approval = approval;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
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

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; ints and strings must stay at
     * matching positions, or every later read is misaligned.
     */
    public MediaBean(Parcel source) {
        setMediaId(source.readString());
        setUid(source.readString());
        setUserStatus(source.readString());
        setContent(source.readString());
        setRealName(source.readString());
        setImg(source.readString());
        setRealAvatar(source.readString());
        setDate(source.readString());
        setComment(source.readInt());
        setHot(source.readString());
        setApproval(source.readInt());
        setZstate(source.readString());
        setType(source.readString());
        setFocus(source.readString());
        setDescription(source.readString());
        setTitle(source.readString());
        setUrl(source.readString());
        setCollect(source.readInt());
    }

    /**
     * Android looks up this static field to rebuild a MediaBean from a Parcel, and it delegates to
     * the Parcel constructor.
     */
    public static final Creator<MediaBean> CREATOR = new Creator<MediaBean>() {

        @Override
        public MediaBean createFromParcel(Parcel source) {
            return new MediaBean(source);
        }

        @Override
        public MediaBean[] newArray(int size) {
            return new MediaBean[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMediaId());
        dest.writeString(getUid());
        dest.writeString(getUserStatus());
        dest.writeString(getContent());
        dest.writeString(getRealName());
        dest.writeString(getImg());
        dest.writeString(getRealAvatar());
        dest.writeString(getDate());
        dest.writeInt(getComment());
        dest.writeString(getHot());
        dest.writeInt(getApproval());
        // Writes the raw zstate text rather than getZstate's number, so a null or empty state is
        // restored exactly.
        dest.writeString(getZstateText());
        dest.writeString(getType());
        dest.writeString(getFocus());
        dest.writeString(getDescription());
        dest.writeString(getTitle());
        dest.writeString(getUrl());
        dest.writeInt(getCollect());
    }
}
