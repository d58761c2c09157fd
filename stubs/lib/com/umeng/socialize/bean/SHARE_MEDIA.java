// Stand-in for Umeng share (com.umeng.socialize), whose vendor servers can't be had.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SINA
}
