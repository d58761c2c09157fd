/*
 * A post record that can be built from a JSON object or restored from a Parcel, and written back
 * to a Parcel so it can travel in an Intent extra. Every field is a plain value with a getter and
 * setter, and AnonAdapter reads them to fill a row. The Parcel constructor and writeToParcel must
 * move the fields in the same positional sequence.
 */
package com.jallaria.quan.android.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AnonBean implements Parcelable{

	private String id;
	private String aid;
	private String content;
	private String nickname;
	private String img;
	private String avatar;
	private String date;
	private int comment;
	private String hot;
	private int approval;
	private int zstate;
	private int collect;
	private int type;
	private int state;
	private String circleTip;

	public String getCircleTip() {
		return circleTip;
	}

	public void setCircleTip(String circleTip) {
		this.circleTip = circleTip;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCollect() {
		return collect;
	}

	public void setCollect(int collect) {
		this.collect = collect;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
	 * position in both methods, or every later field is read from the wrong slot.
	 */
	public AnonBean(Parcel source) {
		setId(source.readString());
		setAid(source.readString());
		setContent(source.readString());
		setNickname(source.readString());
		setImg(source.readString());
		setAvatar(source.readString());
		setDate(source.readString());
		setComment(source.readInt());
		setHot(source.readString());
		setApproval(source.readInt());
		setZstate(source.readInt());
		setCollect(source.readInt());
		setType(source.readInt());
		setState(source.readInt());
		setCircleTip(source.readString());
	}
	
	/**
	 * Missing keys do not throw: optString gives an empty string and optInt gives 0, so no string
	 * field of a bean built from JSON is null. A JSON null value is read by optString as the text
	 * "null".
	 */
	public AnonBean(JSONObject json){
		setId(json.optString("id"));
		setAid(json.optString("aid"));
		setContent(json.optString("content"));
		setNickname(json.optString("nickname"));
		setImg(json.optString("img"));
		setAvatar(json.optString("avatar"));
		setDate(json.optString("date"));
		setComment(json.optInt("comment"));
		setHot(json.optString("hot"));
		setApproval(json.optInt("approval"));
		// AnonAdapter treats 0 as unliked and any other value as liked.
		setZstate(json.optInt("zstate"));
		setCollect(json.optInt("collect"));
		setType(json.optInt("type"));
		setState(json.optInt("state"));
		// The JSON key is "circle_tip", which differs from the field name.
		setCircleTip(json.optString("circle_tip"));
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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

	public int getZstate() {
		return zstate;
	}

	public void setZstate(int zstate) {
		this.zstate = zstate;
	}

	/**
	 * Android looks up this static field to rebuild an AnonBean from a Parcel, and it delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<AnonBean> CREATOR = new Parcelable.Creator<AnonBean>() {
		@Override
		public AnonBean createFromParcel(Parcel source) {
			return new AnonBean(source);
		}

		@Override
		public AnonBean[] newArray(int size) {
			return new AnonBean[size];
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
		// writeString accepts null, so fields restored from a Parcel may be null, unlike those
		// built from JSON.
		dest.writeString(getId());
        dest.writeString(getAid());
        dest.writeString(getContent());
        dest.writeString(getNickname());
        dest.writeString(getImg());
        dest.writeString(getAvatar());
        dest.writeString(getDate());
        dest.writeInt(getComment());
        dest.writeString(getHot());
        dest.writeInt(getApproval());
        dest.writeInt(getZstate());
		dest.writeInt(getCollect());
		dest.writeInt(getType());
		dest.writeInt(getState());
		dest.writeString(getCircleTip());
	}
}
