// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The anonymous circle: posts, their likes, comments and comment likes. Posts carry the poster's
 * anonymous identity (aid, nickname, avatar), never the uid.
 */
public class CircleServices implements Domain {
    /** comments with the most likes (at least one) shown apart on page 1 */
    static final int HOT_COMMENTS = 3;

    @Override
    public void register(Map<String, Service> s) {
        // AnonListView: page, perpage -> {items:[AnonBean]}, newest first
        s.put("App.Circle.GetList", req -> items(req, Store.newestFirst(req.store.posts)));
        // MyPublishActivity: the caller's own posts
        s.put("App.Circle.MeList", req -> {
            Store.User u = req.needUser();
            List<Store.Post> mine = new ArrayList<>();
            for (Store.Post p : Store.newestFirst(req.store.posts)) {
                if (p.aid.equals(u.aid)) {
                    mine.add(p);
                }
            }
            return items(req, mine);
        });
        // ContentActivity, MessageAdapter: id -> AnonBean
        s.put("App.Circle.Get", req -> anonBean(req.store, post(req, req.param("id")), req.viewerUid()));
        // PublishActivity: content?, img? (comma-joined uploaded URLs)
        s.put("App.Circle.Insert", req -> {
            Store.User u = req.needUser();
            String content = req.param("content").trim();
            String img = req.param("img").trim();
            if (content.isEmpty() && img.isEmpty()) {
                throw new Refusal(400, "内容不能为空");
            }
            Store.Post p = new Store.Post();
            p.id = req.store.nextId("post", 1);
            p.uid = u.uid;
            p.aid = u.aid;
            p.nickname = u.nickname;
            p.avatar = u.avatar;
            p.content = content;
            p.img = img;
            req.store.add(req.store.posts, p);
            return anonBean(req.store, p, u.uid);
        });
        // ContentActivity, MyPublishActivity, AnonListView, ...: id; only the poster may delete
        s.put("App.Circle.Delete", req -> {
            Store.User u = req.needUser();
            Store.Post p = post(req, req.param("id"));
            if (!p.aid.equals(u.aid)) {
                throw new Refusal(403, "只能删除自己发布的内容");
            }
            Store store = req.store;
            store.posts.remove(p);
            for (Store.Comment c : new ArrayList<>(store.comments)) {
                if (c.tid.equals(p.id)) {
                    store.comments.remove(c);
                    store.likes.removeIf(l -> l.kind.equals(Store.COMMENT) && l.targetId.equals(c.id));
                }
            }
            store.likes.removeIf(l -> l.kind.equals(Store.CIRCLE) && l.targetId.equals(p.id));
            return null;
        });
        // like a post: tid, behavior 1 / 0
        s.put("App.Approval.Approval", req -> {
            Store.User u = req.needUser();
            Store.Post p = post(req, req.param("tid"));
            req.store.like(Store.CIRCLE, p.id, u.uid, "1".equals(req.param("behavior")));
            return null;
        });
        // ContentActivity: tid, page, perpage -> {hot, ordinary, total}
        s.put("App.Comment.GetList", req -> {
            Store store = req.store;
            Store.Post p = post(req, req.param("tid"));
            String viewer = req.viewerUid();
            List<Store.Comment> all = new ArrayList<>();
            for (Store.Comment c : Store.newestFirst(store.comments)) {
                if (c.tid.equals(p.id)) {
                    all.add(c);
                }
            }
            List<Store.Comment> hot = new ArrayList<>();
            for (Store.Comment c : all) {
                if (store.likeCount(Store.COMMENT, c.id) > 0) {
                    hot.add(c);
                }
            }
            hot.sort((a, b) -> store.likeCount(Store.COMMENT, b.id) - store.likeCount(Store.COMMENT, a.id));
            if (hot.size() > HOT_COMMENTS) {
                hot = new ArrayList<>(hot.subList(0, HOT_COMMENTS));
            }
            // the hot ones are not repeated among the ordinary, so hot + ordinary rows add up to total
            List<Store.Comment> ordinary = new ArrayList<>(all);
            ordinary.removeAll(hot);
            JSONArray hotJson = new JSONArray();
            if (req.page() == 1) {
                for (Store.Comment c : hot) {
                    hotJson.put(commentJson(store, c, viewer));
                }
            }
            JSONArray ordinaryJson = new JSONArray();
            for (Store.Comment c : req.page(ordinary, 20)) {
                ordinaryJson.put(commentJson(store, c, viewer));
            }
            JSONObject data = new JSONObject();
            data.put("hot", hotJson);
            data.put("ordinary", ordinaryJson);
            data.put("total", all.size());
            return data;
        });
        // ContentActivity: tid, bid (the post's aid), content, replyname ("" or the replied nickname)
        s.put("App.Comment.Insert", req -> {
            Store.User u = req.needUser();
            Store.Post p = post(req, req.param("tid"));
            String content = req.param("content").trim();
            if (content.isEmpty()) {
                throw new Refusal(400, "评论内容不能为空");
            }
            Store.Comment c = new Store.Comment();
            c.id = req.store.nextId("comment", 1);
            c.tid = p.id;
            c.uid = u.uid;
            c.aid = u.aid;
            c.bid = req.param("bid").isEmpty() ? p.aid : req.param("bid");
            c.nickname = u.nickname;
            c.avatar = u.avatar;
            c.content = content;
            c.replyname = req.param("replyname");
            req.store.add(req.store.comments, c);
            return commentJson(req.store, c, u.uid);
        });
        // ContentActivity: id, tid; only the commenter may delete
        s.put("App.Comment.Delete", req -> {
            Store.User u = req.needUser();
            Store.Comment c = req.store.comment(req.param("id"));
            if (c == null) {
                throw new Refusal(404, "评论不存在或已删除");
            }
            if (!c.aid.equals(u.aid)) {
                throw new Refusal(403, "只能删除自己的评论");
            }
            req.store.comments.remove(c);
            req.store.likes.removeIf(l -> l.kind.equals(Store.COMMENT) && l.targetId.equals(c.id));
            return null;
        });
        // ContentActivity: tid, comment_id, behavior 1 / 0
        s.put("App.Commentapproval.Approval", req -> {
            Store.User u = req.needUser();
            Store.Comment c = req.store.comment(req.param("comment_id"));
            if (c == null) {
                throw new Refusal(404, "评论不存在或已删除");
            }
            req.store.like(Store.COMMENT, c.id, u.uid, "1".equals(req.param("behavior")));
            return null;
        });
    }

    static Store.Post post(Req req, String id) throws Refusal {
        Store.Post p = req.store.post(id);
        if (p == null) {
            throw new Refusal(404, "内容不存在或已删除");
        }
        return p;
    }

    private static JSONObject items(Req req, List<Store.Post> posts) throws Exception {
        String viewer = req.viewerUid();
        JSONArray items = new JSONArray();
        for (Store.Post p : req.page(posts, 20)) {
            items.put(anonBean(req.store, p, viewer));
        }
        return new JSONObject().put("items", items);
    }

    /** AnonBean: counts from the store, zstate and collect for the viewer, type 0 */
    static JSONObject anonBean(Store store, Store.Post p, String viewer) throws Exception {
        int comments = 0;
        for (Store.Comment c : store.comments) {
            if (c.tid.equals(p.id)) {
                comments++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("aid", p.aid);
        o.put("content", p.content);
        o.put("nickname", p.nickname);
        o.put("img", p.img);
        o.put("avatar", p.avatar);
        o.put("date", p.date);
        o.put("comment", comments);
        o.put("hot", p.hot);
        o.put("approval", store.likeCount(Store.CIRCLE, p.id));
        o.put("zstate", store.liked(Store.CIRCLE, p.id, viewer) ? 1 : 0);
        o.put("collect", store.collected(viewer, p.id, true) ? 1 : 0);
        o.put("type", 0);
        o.put("state", p.state);
        o.put("circle_tip", p.circleTip);
        return o;
    }

    /** Comment: the commenter's anonymous identity, likes for the viewer */
    static JSONObject commentJson(Store store, Store.Comment c, String viewer) throws Exception {
        JSONObject o = new JSONObject();
        o.put("tid", c.tid);
        o.put("id", c.id);
        o.put("aid", c.aid);
        o.put("bid", c.bid);
        o.put("content", c.content);
        o.put("nickname", c.nickname);
        o.put("avatar", c.avatar);
        o.put("date", c.date);
        o.put("replyname", c.replyname);
        o.put("zstate", store.liked(Store.COMMENT, c.id, viewer) ? 1 : 0);
        o.put("approval", store.likeCount(Store.COMMENT, c.id));
        return o;
    }
}
