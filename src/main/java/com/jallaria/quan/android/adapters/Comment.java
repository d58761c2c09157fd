/*
 * Holds one user comment parsed from a JSONObject, with a getter and a setter for each field, so
 * values can be changed after parsing. Text fields come straight from optString. The two counters
 * fall back to 0 when their keys are missing, null or not convertible.
 */
package com.jallaria.quan.android.adapters;

import org.json.JSONObject;

public class Comment {
    private String topicId;
    private String commentId;
    private String articleId;
    private String bizId;
    private String content;
    private String nickname;
    private String avatar;
    private String date;
    private String replyName;

    /**
     * Both counters default to 0; the constructor shows how missing, null and non-numeric values
     * are handled.
     */
    private int state;
    private int approval;

    /**
     * Field names differ from the keys: tid, id, aid and bid feed the topic, comment, article and
     * biz ids, and replyname feeds replyName.
     */
    public Comment(JSONObject jsonObject) {
        topicId = jsonObject.optString("tid");
        commentId = jsonObject.optString("id");
        articleId = jsonObject.optString("aid");
        bizId = jsonObject.optString("bid");
        content = jsonObject.optString("content");
        nickname = jsonObject.optString("nickname");
        avatar = jsonObject.optString("avatar");
        date = jsonObject.optString("date");
        replyName = jsonObject.optString("replyname");

        // isNull is true for a missing key or a JSON null, which gives 0. Otherwise optInt accepts
        // numbers and numeric strings, so "3" gives 3 and "3.7" gives 3. It falls back to 0 for
        // anything it cannot convert.
        if (jsonObject.isNull("zstate")) {
            state = 0;
        } else {
            state = jsonObject.optInt("zstate", 0);
        }
        // Same rules as state, applied to the approval key.
        if (jsonObject.isNull("approval")) {
            approval = 0;
        } else {
            approval = jsonObject.optInt("approval", 0);
        }
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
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

    public String getReplyName() {
        return replyName;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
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
