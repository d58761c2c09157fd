// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Follows and fans, the collection, reports, and the five message lists (made from the follow,
 * comment and like events aimed at the caller) with their "...sum" totals.
 */
public class SocialServices implements Domain {
    /** message list services by kind, as MsgDetailActivity numbers them */
    static final String[] MESSAGE_SERVICES = {
            "App.Fansystems.Information",   // 0 关注我的
            "App.Mediacomment.Mecomment",   // 1 评论我的
            "App.Mediaapproval.Meapproval", // 2 点赞我的
            "App.Comment.Mecomment",        // 3 匿名评论我的
            "App.Approval.Meapproval"       // 4 匿名点赞我的
    };

    @Override
    public void register(Map<String, Service> s) {
        // uid (own), focus_uid, behavior 1 follow / 0 unfollow
        s.put("App.Fansystems.Focus", req -> {
            Store.User u = req.needUser();
            Store.User him = req.store.userByUid(req.param("focus_uid"));
            if (him == null) {
                throw new Refusal(404, "用户不存在");
            }
            if (him == u) {
                throw new Refusal(400, "不能关注自己");
            }
            if ("1".equals(req.param("behavior"))) {
                if (!req.store.follows(u.uid, him.uid)) {
                    Store.Follow f = new Store.Follow();
                    f.uid = u.uid;
                    f.focusUid = him.uid;
                    req.store.add(req.store.follows, f);
                }
            } else {
                req.store.follows.removeIf(f -> f.uid.equals(u.uid) && f.focusUid.equals(him.uid));
            }
            return null;
        });
        // MyFollowActivity: the people I follow, behavior 1 or 2 (mutual)
        s.put("App.Fansystems.FocusList", req -> {
            Store.User u = req.needUser();
            JSONArray items = new JSONArray();
            List<Store.Follow> mine = new ArrayList<>();
            for (Store.Follow f : Store.newestFirst(req.store.follows)) {
                if (f.uid.equals(u.uid) && req.store.userByUid(f.focusUid) != null) {
                    mine.add(f);
                }
            }
            for (Store.Follow f : req.page(mine, 20)) {
                items.put(UserServices.userInfo(req.store, req.store.userByUid(f.focusUid), u.uid, f.date));
            }
            return new JSONObject().put("items", items);
        });
        // MyFanActivity: my followers, behavior 0 (I don't follow back) or 2 (mutual)
        s.put("App.Fansystems.FanList", req -> {
            Store.User u = req.needUser();
            JSONArray items = new JSONArray();
            List<Store.Follow> fans = new ArrayList<>();
            for (Store.Follow f : Store.newestFirst(req.store.follows)) {
                if (f.focusUid.equals(u.uid) && req.store.userByUid(f.uid) != null) {
                    fans.add(f);
                }
            }
            for (Store.Follow f : req.page(fans, 20)) {
                items.put(UserServices.userInfo(req.store, req.store.userByUid(f.uid), u.uid, f.date));
            }
            return new JSONObject().put("items", items);
        });
        // ContentActivity, MediaActivity: tid, type ("0" circle post, else the media type), behavior, content, img
        s.put("App.Listed.Listed", req -> {
            Store.User u = req.needUser();
            String tid = req.param("tid");
            boolean circle = "0".equals(req.param("type"));
            if (circle ? req.store.post(tid) == null : req.store.media(tid) == null) {
                throw new Refusal(404, "内容不存在或已删除");
            }
            if ("1".equals(req.param("behavior"))) {
                if (!req.store.collected(u.uid, tid, circle)) {
                    Store.Collect c = new Store.Collect();
                    c.uid = u.uid;
                    c.tid = tid;
                    c.type = circle ? "0" : req.param("type");
                    c.content = req.param("content");
                    c.img = req.param("img");
                    req.store.add(req.store.collects, c);
                }
            } else {
                req.store.collects.removeIf(c -> c.uid.equals(u.uid) && c.tid.equals(tid) && "0".equals(c.type) == circle);
            }
            return null;
        });
        // CollectActivity: page, perpage -> {items:[AnonBean (type 0) or MediaBean]}, the items as they are now
        s.put("App.Listed.ListedList", req -> {
            Store.User u = req.needUser();
            Store store = req.store;
            List<Store.Collect> mine = new ArrayList<>();
            for (Store.Collect c : Store.newestFirst(store.collects)) {
                boolean circle = "0".equals(c.type);
                if (c.uid.equals(u.uid) && (circle ? store.post(c.tid) != null : store.media(c.tid) != null)) {
                    mine.add(c);
                }
            }
            JSONArray items = new JSONArray();
            for (Store.Collect c : req.page(mine, 20)) {
                items.put("0".equals(c.type)
                        ? CircleServices.anonBean(store, store.post(c.tid), u.uid)
                        : MediaServices.mediaBean(store, store.media(c.tid), u.uid));
            }
            return new JSONObject().put("items", items);
        });
        // ContentActivity, MediaActivity: tid (post id or media_id)
        s.put("App.Report.Report", req -> {
            Store.Report r = new Store.Report();
            r.uid = req.viewerUid();
            r.tid = req.param("tid");
            req.store.add(req.store.reports, r);
            ApiServer.log("report of " + r.tid + " by " + (r.uid.isEmpty() ? "a visitor" : r.uid));
            return null;
        });
        // MsgDetailActivity (and MessageFragment): page, perpage -> {items:[MessageBean]}; "...sum": {total}
        for (int i = 0; i < MESSAGE_SERVICES.length; i++) {
            final int kind = i;
            s.put(MESSAGE_SERVICES[i], req -> {
                JSONArray items = new JSONArray();
                for (Msg m : req.page(messages(req.store, req.needUser(), kind), 20)) {
                    items.put(m.json);
                }
                return new JSONObject().put("items", items);
            });
            s.put(MESSAGE_SERVICES[i] + "sum", req ->
                    new JSONObject().put("total", messages(req.store, req.needUser(), kind).size()));
        }
    }

    static class Msg extends Store.Entity {
        JSONObject json;
    }

    /** the caller's messages of one kind, newest first */
    static List<Msg> messages(Store store, Store.User me, int kind) throws Exception {
        List<Msg> out = new ArrayList<>();
        switch (kind) {
            case 0:
                for (Store.Follow f : store.follows) {
                    Store.User fan = store.userByUid(f.uid);
                    if (f.focusUid.equals(me.uid) && fan != null) {
                        JSONObject o = real(fan);
                        o.put("behavior", String.valueOf(store.behavior(me.uid, fan.uid)));
                        out.add(msg(f, o, "0"));
                    }
                }
                break;
            case 1:
                for (Store.MediaComment c : store.mediaComments) {
                    Store.Media m = store.media(c.mediaId);
                    Store.MediaComment target = m == null || c.bid.equals(m.uid) ? null : store.mediaComment(c.bid);
                    if (m != null && !c.uid.equals(me.uid)
                            && (m.uid.equals(me.uid) || (target != null && target.uid.equals(me.uid)))) {
                        Store.User who = store.userByUid(c.uid);
                        JSONObject o = aboutMedia(real(who), m);
                        o.put("content", c.content);
                        o.put("mediacomment_id", c.id);
                        out.add(msg(c, o, "1"));
                    }
                }
                break;
            case 2:
                for (Store.Like l : store.likes) {
                    if (l.uid.equals(me.uid)) {
                        continue;
                    }
                    if (l.kind.equals(Store.MEDIA)) {
                        Store.Media m = store.media(l.targetId);
                        if (m != null && m.uid.equals(me.uid)) {
                            JSONObject o = aboutMedia(real(store.userByUid(l.uid)), m);
                            o.put("content", "赞了你的动态");
                            out.add(msg(l, o, "2"));
                        }
                    } else if (l.kind.equals(Store.MEDIACOMMENT)) {
                        Store.MediaComment c = store.mediaComment(l.targetId);
                        Store.Media m = c == null ? null : store.media(c.mediaId);
                        if (m != null && c.uid.equals(me.uid)) {
                            JSONObject o = aboutMedia(real(store.userByUid(l.uid)), m);
                            o.put("content", "赞了你的评论：" + c.content);
                            o.put("mediacomment_id", c.id);
                            out.add(msg(l, o, "2"));
                        }
                    }
                }
                break;
            case 3:
                for (Store.Comment c : store.comments) {
                    Store.Post p = store.post(c.tid);
                    if (p != null && p.aid.equals(me.aid) && !c.aid.equals(me.aid)) {
                        JSONObject o = aboutPost(anon(c.nickname, c.avatar), p);
                        o.put("content", c.content);
                        o.put("comment_id", c.id);
                        out.add(msg(c, o, "3"));
                    }
                }
                break;
            default:
                for (Store.Like l : store.likes) {
                    Store.User who = store.userByUid(l.uid);
                    if (who == null || who == me) {
                        continue;
                    }
                    if (l.kind.equals(Store.CIRCLE)) {
                        Store.Post p = store.post(l.targetId);
                        if (p != null && p.aid.equals(me.aid)) {
                            JSONObject o = aboutPost(anon(who.nickname, who.avatar), p);
                            o.put("content", "赞了你的帖子");
                            o.put("approval_id", String.valueOf(l.seq));
                            out.add(msg(l, o, "4"));
                        }
                    } else if (l.kind.equals(Store.COMMENT)) {
                        Store.Comment c = store.comment(l.targetId);
                        Store.Post p = c == null ? null : store.post(c.tid);
                        if (p != null && c.aid.equals(me.aid)) {
                            JSONObject o = aboutPost(anon(who.nickname, who.avatar), p);
                            o.put("content", "赞了你的评论：" + c.content);
                            o.put("approval_id", String.valueOf(l.seq));
                            o.put("comment_id", c.id);
                            out.add(msg(l, o, "4"));
                        }
                    }
                }
                break;
        }
        return Store.newestFirst(out);
    }

    private static Msg msg(Store.Entity event, JSONObject o, String type) throws Exception {
        Msg m = new Msg();
        m.date = event.date;
        m.seq = event.seq;
        o.put("date", event.date);
        if (!o.has("type")) {
            o.put("type", type);
        }
        m.json = o;
        return m;
    }

    /** kinds 0-2 show the real name and avatar */
    private static JSONObject real(Store.User u) throws Exception {
        JSONObject o = new JSONObject();
        o.put("uid", u == null ? "" : u.uid);
        o.put("realname", u == null ? "" : u.realname);
        o.put("realavatar", u == null ? "" : u.realavatar);
        o.put("realsummary", u == null ? "" : u.realsummary);
        o.put("userstatus", u == null ? "0" : u.userstatus);
        return o;
    }

    /** kinds 3-4 show the anonymous nickname and avatar */
    private static JSONObject anon(String nickname, String avatar) throws Exception {
        return new JSONObject().put("nickname", nickname).put("avatar", avatar);
    }

    /** a tap opens MediaActivity(media_id, type); the media's first picture or its text is shown */
    private static JSONObject aboutMedia(JSONObject o, Store.Media m) throws Exception {
        o.put("media_id", m.id);
        o.put("type", m.type);
        o.put("img", m.img);
        o.put("circleTitle", m.title.isEmpty() ? m.content : m.title);
        return o;
    }

    /** a tap loads App.Circle.Get(tid) */
    private static JSONObject aboutPost(JSONObject o, Store.Post p) throws Exception {
        o.put("tid", p.id);
        o.put("img", p.img);
        o.put("circleTitle", p.content);
        return o;
    }
}
