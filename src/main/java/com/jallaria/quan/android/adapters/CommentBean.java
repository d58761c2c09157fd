/*
 * Holds one comment record read from a JSON object: the constructor copies each field once, and
 * plain getters and setters expose it afterwards. Every string field comes from optString, so a
 * missing key gives an empty string. The two int fields fall back to 0 when the key is missing,
 * null or not numeric.
 */
package com.jallaria.quan.android.adapters;

import org.json.JSONObject;

public class CommentBean {
	private String realName;
	private String avatar;
	private String summary;
	private String mediaId;
	private String mediaCommentId;
	private String uid;
	private String bid;
	private String content;
	private String date;
	private int state;
	private int approval;
	public CommentBean(JSONObject object){
		realName=object.optString("realname");
		avatar=object.optString("realavatar");
		summary=object.optString("realsummary");
		mediaId=object.optString("media_id");
		mediaCommentId=object.optString("mediacomment_id");
		uid=object.optString("uid");
		bid=object.optString("bid");
		content=object.optString("content");
		date=object.optString("date");
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// gives 0. Otherwise optInt still falls back to 0 for a value like "abc", while a numeric
		// string like "3" is coerced to 3. The same rule applies to approval below.
		if(object.isNull("zstate")){
			state=0;
		}else{
			state=object.optInt("zstate", 0);
		}
		if(object.isNull("approval")){
			approval=0;
		}else{
			approval=object.optInt("approval", 0);
		}
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getMediaId() {
		return mediaId;
	}
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	public String getMediaCommentId() {
		return mediaCommentId;
	}
	public void setMediaCommentId(String mediaCommentId) {
		this.mediaCommentId = mediaCommentId;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getBid() {
		return bid;
	}
	public void setBid(String bid) {
		this.bid = bid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getApproval() {
		return approval;
	}
	public void setApproval(int approval) {
		this.approval = approval;
	}
}
