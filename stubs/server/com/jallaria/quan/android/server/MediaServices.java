// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Named posts (type "1") and articles (other types), their likes, comments and comment likes,
 * the followed users' feed and the recommended users. The author's name, avatar and status are
 * joined at read time, so profile edits show at once.
 */
public class MediaServices implements Domain {
    static final int HOT_COMMENTS = 3;

    @Override
    public void register(Map<String, Service> s) {
        // MediaListView: page, perpage -> {items:[MediaBean]} plus, on page 1, the news and newsflash header
        s.put("App.Media.GetList", req -> {
            JSONObject data = items(req, Store.newestFirst(req.store.media));
            if (req.page() == 1) {
                JSONObject news = InfoServices.latestNews(req.store);
                JSONObject flash = InfoServices.latestFlash(req.store);
                if (news != null && flash != null) {
                    data.put("news", new JSONObject().put("title", news.optString("title"))
                            .put("description", news.optString("description"))
                            .put("thumb", news.optString("thumb")).put("URL", news.optString("URL")));
                    JSONObject f = new JSONObject().put("content", flash.optString("content"))
                            .put("created_at", flash.optLong("created_at"));
                    if (!flash.optString("title").isEmpty()) {
                        f.put("title", flash.optString("title"));
                    }
                    data.put("newsflash", f);
                }
            }
            return data;
        });
        // MediaFeedView: the posts of the users the caller follows
        s.put("App.Media.FocusList", req -> {
            Store.User u = req.user();
            List<Store.Media> list = new ArrayList<>();
            for (Store.Media m : Store.newestFirst(req.store.media)) {
                if (u != null && req.store.follows(u.uid, m.uid)) {
                    list.add(m);
                }
            }
            return items(req, list);
        });
        // MediaFeedView: recommended users, those with a name whom the caller doesn't follow yet
        s.put("App.Commend.GetList", req -> {
            Store store = req.store;
            String viewer = req.viewerUid();
            List<Store.User> list = new ArrayList<>();
            for (Store.User u : store.users) {
                if (!u.realname.isEmpty() && !u.uid.equals(viewer) && !store.follows(viewer, u.uid)) {
                    list.add(u);
                }
            }
            list.sort((a, b) -> store.followerCount(b.uid) - store.followerCount(a.uid));
            JSONArray items = new JSONArray();
            for (Store.User u : req.page(list, 20)) {
                items.put(new JSONObject().put("uid", u.uid).put("realname", u.realname)
                        .put("realavatar", u.realavatar).put("realsummary", u.realsummary)
                        .put("userstatus", u.userstatus));
            }
            return new JSONObject().put("items", items);
        });
        // MediaActivity: media_id (type may be "") -> MediaBean
        s.put("App.Media.Get", req -> mediaBean(req.store, media(req), req.viewerUid()));
        // PublishActivity: content?, img? -> a post of type "1" by the caller
        s.put("App.Media.Insert", req -> {
            Store.User u = req.needUser();
            String content = req.param("content").trim();
            String img = req.param("img").trim();
            if (content.isEmpty() && img.isEmpty()) {
                throw new Refusal(400, "内容不能为空");
            }
            Store.Media m = new Store.Media();
            m.id = req.store.nextId("media", 1);
            m.uid = u.uid;
            m.type = "1";
            m.content = content;
            m.img = img;
            req.store.add(req.store.media, m);
            return mediaBean(req.store, m, u.uid);
        });
        // media_id, type, uid; only the author may delete
        s.put("App.Media.Delete", req -> {
            Store.User u = req.needUser();
            Store.Media m = media(req);
            if (!m.uid.equals(u.uid)) {
                throw new Refusal(403, "只能删除自己发布的内容");
            }
            Store store = req.store;
            store.media.remove(m);
            for (Store.MediaComment c : new ArrayList<>(store.mediaComments)) {
                if (c.mediaId.equals(m.id)) {
                    store.mediaComments.remove(c);
                    store.likes.removeIf(l -> l.kind.equals(Store.MEDIACOMMENT) && l.targetId.equals(c.id));
                }
            }
            store.likes.removeIf(l -> l.kind.equals(Store.MEDIA) && l.targetId.equals(m.id));
            return null;
        });
        // like: media_id, type, uid, behavior 1 / 0
        s.put("App.Mediaapproval.Approval", req -> {
            Store.User u = req.needUser();
            Store.Media m = media(req);
            req.store.like(Store.MEDIA, m.id, u.uid, "1".equals(req.param("behavior")));
            return null;
        });
        // MediaActivity: media_id, type, page, perpage -> {hot, items, total}
        s.put("App.Mediacomment.GetList", req -> {
            Store store = req.store;
            Store.Media m = media(req);
            String viewer = req.viewerUid();
            List<Store.MediaComment> all = new ArrayList<>();
            for (Store.MediaComment c : Store.newestFirst(store.mediaComments)) {
                if (c.mediaId.equals(m.id)) {
                    all.add(c);
                }
            }
            List<Store.MediaComment> hot = new ArrayList<>();
            for (Store.MediaComment c : all) {
                if (store.likeCount(Store.MEDIACOMMENT, c.id) > 0) {
                    hot.add(c);
                }
            }
            hot.sort((a, b) -> store.likeCount(Store.MEDIACOMMENT, b.id) - store.likeCount(Store.MEDIACOMMENT, a.id));
            if (hot.size() > HOT_COMMENTS) {
                hot = new ArrayList<>(hot.subList(0, HOT_COMMENTS));
            }
            List<Store.MediaComment> ordinary = new ArrayList<>(all);
            ordinary.removeAll(hot);
            JSONArray hotJson = new JSONArray();
            if (req.page() == 1) {
                for (Store.MediaComment c : hot) {
                    hotJson.put(commentBean(store, c, viewer));
                }
            }
            JSONArray items = new JSONArray();
            for (Store.MediaComment c : req.page(ordinary, 20)) {
                items.put(commentBean(store, c, viewer));
            }
            return new JSONObject().put("hot", hotJson).put("items", items).put("total", all.size());
        });
        // MediaActivity: uid, media_id, bid (the author's uid, or the replied comment's id), content, type
        s.put("App.Mediacomment.Insert", req -> {
            Store.User u = req.needUser();
            Store.Media m = media(req);
            String content = req.param("content").trim();
            if (content.isEmpty()) {
                throw new Refusal(400, "评论内容不能为空");
            }
            Store.MediaComment c = new Store.MediaComment();
            c.id = req.store.nextId("mediacomment", 1);
            c.mediaId = m.id;
            c.uid = u.uid;
            c.bid = req.param("bid").isEmpty() ? m.uid : req.param("bid");
            c.content = content;
            req.store.add(req.store.mediaComments, c);
            return commentBean(req.store, c, u.uid);
        });
        // MediaActivity: mediacomment_id, type, media_id, uid; only the commenter may delete
        s.put("App.Mediacomment.Delete", req -> {
            Store.User u = req.needUser();
            Store.MediaComment c = mediaComment(req);
            if (!c.uid.equals(u.uid)) {
                throw new Refusal(403, "只能删除自己的评论");
            }
            req.store.mediaComments.remove(c);
            req.store.likes.removeIf(l -> l.kind.equals(Store.MEDIACOMMENT) && l.targetId.equals(c.id));
            return null;
        });
        // MediaActivity: media_id, mediacomment_id, uid, type, behavior 1 / 0
        s.put("App.Mediacommentapproval.Approval", req -> {
            Store.User u = req.needUser();
            Store.MediaComment c = mediaComment(req);
            req.store.like(Store.MEDIACOMMENT, c.id, u.uid, "1".equals(req.param("behavior")));
            return null;
        });
    }

    static Store.Media media(Req req) throws Refusal {
        Store.Media m = req.store.media(req.param("media_id"));
        if (m == null) {
            throw new Refusal(404, "内容不存在或已删除");
        }
        return m;
    }

    static Store.MediaComment mediaComment(Req req) throws Refusal {
        Store.MediaComment c = req.store.mediaComment(req.param("mediacomment_id"));
        if (c == null) {
            throw new Refusal(404, "评论不存在或已删除");
        }
        return c;
    }

    private static JSONObject items(Req req, List<Store.Media> list) throws Exception {
        String viewer = req.viewerUid();
        JSONArray items = new JSONArray();
        for (Store.Media m : req.page(list, 20)) {
            items.put(mediaBean(req.store, m, viewer));
        }
        return new JSONObject().put("items", items);
    }

    /** MediaBean: the author joined in, counts from the store, focus / zstate / collect for the viewer */
    static JSONObject mediaBean(Store store, Store.Media m, String viewer) throws Exception {
        Store.User author = store.userByUid(m.uid);
        int comments = 0;
        for (Store.MediaComment c : store.mediaComments) {
            if (c.mediaId.equals(m.id)) {
                comments++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("media_id", m.id);
        o.put("uid", m.uid);
        o.put("userstatus", author == null ? "0" : author.userstatus);
        o.put("realname", author == null ? "" : author.realname);
        o.put("realavatar", author == null ? "" : author.realavatar);
        o.put("content", m.content);
        o.put("img", m.img);
        o.put("date", m.date);
        o.put("focus", store.follows(viewer, m.uid) ? "1" : "0");
        o.put("zstate", store.liked(Store.MEDIA, m.id, viewer) ? "1" : "0");
        o.put("approval", store.likeCount(Store.MEDIA, m.id));
        o.put("comment", comments);
        o.put("hot", m.hot);
        o.put("type", m.type);
        o.put("title", m.title);
        o.put("description", m.description);
        o.put("url", m.url);
        o.put("collect", store.collected(viewer, m.id, false) ? 1 : 0);
        return o;
    }

    /** CommentBean: the commenter's real profile, likes for the viewer */
    static JSONObject commentBean(Store store, Store.MediaComment c, String viewer) throws Exception {
        Store.User u = store.userByUid(c.uid);
        JSONObject o = new JSONObject();
        o.put("realname", u == null ? "" : u.realname);
        o.put("realavatar", u == null ? "" : u.realavatar);
        o.put("realsummary", u == null ? "" : u.realsummary);
        o.put("media_id", c.mediaId);
        o.put("mediacomment_id", c.id);
        o.put("uid", c.uid);
        o.put("bid", c.bid);
        o.put("content", c.content);
        o.put("date", c.date);
        o.put("zstate", store.liked(Store.MEDIACOMMENT, c.id, viewer) ? 1 : 0);
        o.put("approval", store.likeCount(Store.MEDIACOMMENT, c.id));
        return o;
    }
}
