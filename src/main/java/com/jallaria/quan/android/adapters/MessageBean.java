/*
 * Holds one notification message parsed from a JSON object, along with a kind the caller passes
 * in; MessageAdapter uses the kind to choose fields and the tap target. The constructor reads
 * every field once, and missing string keys become empty strings through optString. userStatus is
 * set to "0" when absent, null or empty, so it always parses as an int. Only uid and behavior have
 * setters.
 */
package com.jallaria.quan.android.adapters;

import com.jallaria.quan.android.util.StringChecks;

import org.json.JSONObject;

public class MessageBean {

	private String realName;
	private String mediaCommentId;
	private String avatar;
	private String summary;
	private String image;
	private String circleTitle;
	private String date;
	// 1 and 2 open a media item, 3 and 4 a circle post
	private int kind;
	private String mediaId;
	private String type;
	private String uid;
	private String behavior;
	private String nickname;
	private String userStatus;
	private String userAvatar;
	private String approvalId;
	private String commentId;
	private String content;
	private String tid;
	public int getKind() {
		return kind;
	}
	public MessageBean(JSONObject object,int kind){
		this.kind=kind;
		realName=object.optString("realname");
		// avatar holds the realavatar key, while userAvatar below holds the plain avatar key.
		// MessageAdapter reads the first for kinds below 3 and the second otherwise.
		avatar=object.optString("realavatar");
		summary=object.optString("realsummary");
		circleTitle=object.optString("circleTitle");
		image=object.optString("img");
		content=object.optString("content");
		nickname=object.optString("nickname");
		tid=object.optString("tid");
		approvalId=object.optString("approval_id");
		commentId=object.optString("comment_id");
		userAvatar=object.optString("avatar");
		date=object.optString("date");
		mediaId=object.optString("media_id");
		type=object.optString("type");
		uid=object.optString("uid");
		behavior=object.optString("behavior");
		// Covers three cases: an absent key, an explicit JSON null, and an empty string all end as
		// "0".
		if(object.has("userstatus")&&!object.isNull("userstatus")){
			userStatus=object.optString("userstatus");
			if(StringChecks.isNullOrEmpty(userStatus))
				userStatus="0";
		}
		else {
			userStatus="0";
		}
		mediaCommentId=object.optString("mediacomment_id");
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getBehavior() {
		return behavior;
	}
	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}
	public String getCircleTitle() {
		return circleTitle;
	}
	public String getImage() {
		return image;
	}
	public String getContent() {
		return content;
	}
	public String getNickname() {
		return nickname;
	}
	public String getTid() {
		return tid;
	}
	public String getMediaId() {
		return mediaId;
	}
	public String getType() {
		return type;
	}
	public String getRealName() {
		return realName;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getSummary() {
		return summary;
	}
	public String getUserStatus() {
		return userStatus;
	}
	public String getMediaCommentId() {
		return mediaCommentId;
	}
	public String getApprovalId() {
		return approvalId;
	}
	public String getCommentId() {
		return commentId;
	}
	public String getUserAvatar() {
		return userAvatar;
	}
	public String getDate() {
		return date;
	}
	
}
