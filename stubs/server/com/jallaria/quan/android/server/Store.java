// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * All server state, in memory: users and sessions, circle posts and comments, media and their
 * comments, likes, follows, collections, reports, uploads and SMS codes, plus the seed file's
 * read-only data ({@link #seed}). Services run one at a time under the store's lock.
 */
public class Store {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** like kinds */
    public static final String CIRCLE = "circle";
    public static final String COMMENT = "comment";
    public static final String MEDIA = "media";
    public static final String MEDIACOMMENT = "mediacomment";

    public static class Entity {
        /** creation order, breaks ties between equal dates */
        public long seq;
        public String date = "";
    }

    public static class User extends Entity {
        public String uid = "";
        public String aid = "";
        public String token = "";
        public String phone = "";
        /** the anonymous identity: aid, nickname, avatar */
        public String nickname = "";
        public String avatar = "";
        /** the real profile */
        public String realname = "";
        public String realavatar = "";
        public String realsummary = "";
        public String bgwall = "";
        /** "0" plain, "1" / "2" big-V */
        public String userstatus = "0";
    }

    /** an anonymous circle post */
    public static class Post extends Entity {
        public String id = "";
        public String uid = "";
        public String aid = "";
        public String nickname = "";
        public String avatar = "";
        public String content = "";
        public String img = "";
        public String hot = "0";
        public int state;
        public String circleTip = "";
    }

    /** a named post (type "1") or an article (other types, with title, description and url) */
    public static class Media extends Entity {
        public String id = "";
        public String uid = "";
        public String type = "1";
        public String content = "";
        public String img = "";
        public String title = "";
        public String description = "";
        public String url = "";
        public String hot = "0";
    }

    /** a comment under a circle post */
    public static class Comment extends Entity {
        public String id = "";
        public String tid = "";
        public String uid = "";
        public String aid = "";
        public String bid = "";
        public String nickname = "";
        public String avatar = "";
        public String content = "";
        public String replyname = "";
    }

    /** a comment under a media post; bid is the media owner's uid or the replied comment's id */
    public static class MediaComment extends Entity {
        public String id = "";
        public String mediaId = "";
        public String uid = "";
        public String bid = "";
        public String content = "";
    }

    public static class Like extends Entity {
        public String kind = "";
        public String targetId = "";
        public String uid = "";
    }

    public static class Follow extends Entity {
        public String uid = "";
        public String focusUid = "";
    }

    public static class Collect extends Entity {
        public String uid = "";
        public String tid = "";
        /** "0" a circle post, else the media type */
        public String type = "";
        public String content = "";
        public String img = "";
    }

    public static class Report extends Entity {
        public String uid = "";
        public String tid = "";
    }

    public static class Upload extends Entity {
        public String name = "";
        public byte[] bytes;
        public String contentType = "";
    }

    public static class AuthRequest extends Entity {
        public String uid = "";
        public Map<String, String> fields = new HashMap<>();
    }

    public final JSONObject seed;
    public final List<User> users = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Media> media = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<MediaComment> mediaComments = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    public final List<Collect> collects = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, Upload> uploads = new HashMap<>();
    public final List<AuthRequest> authRequests = new ArrayList<>();
    /** phone -> the SMS code last made for it */
    public final Map<String, String> smsCodes = new HashMap<>();

    public final Random random = new SecureRandom();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private long seq;

    Store(JSONObject seed) {
        this.seed = seed;
        loadContent();
    }

    // ---------------------------------------------------------------- seed

    /** stubs/server/seed.json, or the file named by -Dquan.server.seed */
    static JSONObject readSeed() throws IOException {
        String path = System.getProperty("quan.server.seed");
        File file = null;
        if (path != null) {
            file = new File(path);
        } else {
            for (String base : new String[]{System.getProperty("basedir"), System.getProperty("user.dir")}) {
                if (base != null && new File(base, "stubs/server/seed.json").isFile()) {
                    file = new File(base, "stubs/server/seed.json");
                    break;
                }
            }
        }
        if (file == null || !file.isFile()) {
            throw new IOException("seed file not found: stubs/server/seed.json (set -Dquan.server.seed)");
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed file " + file + ": " + e.getMessage(), e);
        }
    }

    /** seed users, circle posts and comments, media and comments, follows and likes */
    private void loadContent() {
        JSONArray a = seed.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            User u = new User();
            u.uid = o.optString("uid");
            u.aid = o.optString("aid");
            u.phone = o.optString("phone");
            u.nickname = o.optString("nickname");
            u.avatar = o.optString("avatar", ApiServer.IMG_HOST + "/png/anon-" + u.aid + ".png");
            u.realname = o.optString("realname");
            u.realavatar = o.optString("realavatar", ApiServer.IMG_HOST + "/png/user-" + u.uid + ".png");
            u.realsummary = o.optString("realsummary");
            u.bgwall = o.optString("bgwall");
            u.userstatus = o.optString("userstatus", "0");
            u.date = o.optString("date");
            add(users, u);
            seen("uid", u.uid);
            seen("aid", u.aid);
        }
        a = seed.optJSONArray("circle");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            User author = userByUid(o.optString("uid"));
            Post p = new Post();
            p.id = o.optString("id");
            p.uid = author.uid;
            p.aid = author.aid;
            p.nickname = author.nickname;
            p.avatar = author.avatar;
            p.content = o.optString("content");
            p.img = o.optString("img");
            p.hot = o.optString("hot", "0");
            p.circleTip = o.optString("circle_tip");
            p.date = o.optString("date");
            add(posts, p);
            seen("post", p.id);
        }
        a = seed.optJSONArray("circleComments");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            User author = userByUid(o.optString("uid"));
            Comment c = new Comment();
            c.id = o.optString("id");
            c.tid = o.optString("tid");
            c.uid = author.uid;
            c.aid = author.aid;
            c.bid = post(c.tid).aid;
            c.nickname = author.nickname;
            c.avatar = author.avatar;
            c.content = o.optString("content");
            c.replyname = o.optString("replyname");
            c.date = o.optString("date");
            add(comments, c);
            seen("comment", c.id);
        }
        a = seed.optJSONArray("media");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Media m = new Media();
            m.id = o.optString("media_id");
            m.uid = o.optString("uid");
            m.type = o.optString("type", "1");
            m.content = o.optString("content");
            m.img = o.optString("img");
            m.title = o.optString("title");
            m.description = o.optString("description");
            m.url = o.optString("url");
            m.hot = o.optString("hot", "0");
            m.date = o.optString("date");
            add(media, m);
            seen("media", m.id);
        }
        a = seed.optJSONArray("mediaComments");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            MediaComment c = new MediaComment();
            c.id = o.optString("mediacomment_id");
            c.mediaId = o.optString("media_id");
            c.uid = o.optString("uid");
            c.bid = o.optString("bid", media(c.mediaId).uid);
            c.content = o.optString("content");
            c.date = o.optString("date");
            add(mediaComments, c);
            seen("mediacomment", c.id);
        }
        a = seed.optJSONArray("follows");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Follow f = new Follow();
            f.uid = o.optString("uid");
            f.focusUid = o.optString("focus_uid");
            f.date = o.optString("date");
            add(follows, f);
        }
        a = seed.optJSONArray("likes");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Like l = new Like();
            l.kind = o.optString("kind");
            l.targetId = o.optString("id");
            l.uid = o.optString("uid");
            l.date = o.optString("date");
            add(likes, l);
        }
    }

    // ---------------------------------------------------------------- ids, dates, order

    public <T extends Entity> T add(List<T> list, T e) {
        e.seq = ++seq;
        if (e.date == null || e.date.isEmpty()) {
            e.date = now();
        }
        list.add(e);
        return e;
    }

    private void seen(String kind, String id) {
        try {
            int n = Integer.parseInt(id);
            Integer last = lastIds.get(kind);
            if (last == null || n > last) {
                lastIds.put(kind, n);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /** the next numeric id of a kind ("uid", "aid", "post", "comment", "media", "mediacomment", "upload") */
    public String nextId(String kind, int first) {
        Integer last = lastIds.get(kind);
        int n = last == null ? first : Math.max(first, last + 1);
        lastIds.put(kind, n);
        return String.valueOf(n);
    }

    public static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis()));
    }

    /** newest first: by date, then by creation order */
    public static <T extends Entity> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparing((T e) -> e.date).thenComparingLong(e -> e.seq).reversed());
        return copy;
    }

    public String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- users

    public User userByUid(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    public User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    public User userByAid(String aid) {
        for (User u : users) {
            if (u.aid.equals(aid)) {
                return u;
            }
        }
        return null;
    }

    public User userByPhone(String phone) {
        for (User u : users) {
            if (!u.phone.isEmpty() && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /** a new user for a phone: a fresh anonymous identity and a name from the phone's last digits */
    public User newUser(String phone) {
        User u = new User();
        u.phone = phone;
        u.realname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.uid = nextId("uid", 10001);
        u.aid = nextId("aid", 50001);
        newAnonIdentity(u);
        return add(users, u);
    }

    /** a random nickname from the seed's "anonNames" (with a number) and a generated avatar */
    public void newAnonIdentity(User u) {
        JSONArray names = seed.optJSONArray("anonNames");
        String name = names == null || names.length() == 0 ? "匿名用户" : names.optString(random.nextInt(names.length()));
        u.nickname = name + (100 + random.nextInt(900));
        u.avatar = ApiServer.IMG_HOST + "/png/anon-" + u.aid + "-" + token().substring(0, 6) + ".png";
    }

    // ---------------------------------------------------------------- content

    public Post post(String id) {
        for (Post p : posts) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    public Media media(String id) {
        for (Media m : media) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    public Comment comment(String id) {
        for (Comment c : comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    public MediaComment mediaComment(String id) {
        for (MediaComment c : mediaComments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- likes

    public int likeCount(String kind, String id) {
        int n = 0;
        for (Like l : likes) {
            if (l.kind.equals(kind) && l.targetId.equals(id)) {
                n++;
            }
        }
        return n;
    }

    public boolean liked(String kind, String id, String uid) {
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        for (Like l : likes) {
            if (l.kind.equals(kind) && l.targetId.equals(id) && l.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** sets or clears a like */
    public void like(String kind, String id, String uid, boolean on) {
        if (on && !liked(kind, id, uid)) {
            Like l = new Like();
            l.kind = kind;
            l.targetId = id;
            l.uid = uid;
            add(likes, l);
        } else if (!on) {
            likes.removeIf(l -> l.kind.equals(kind) && l.targetId.equals(id) && l.uid.equals(uid));
        }
    }

    // ---------------------------------------------------------------- follows

    public boolean follows(String uid, String focusUid) {
        for (Follow f : follows) {
            if (f.uid.equals(uid) && f.focusUid.equals(focusUid)) {
                return true;
            }
        }
        return false;
    }

    /** viewer -> other: 0 not followed, 1 followed, 2 both follow each other */
    public int behavior(String viewer, String other) {
        if (viewer == null || viewer.isEmpty() || !follows(viewer, other)) {
            return 0;
        }
        return follows(other, viewer) ? 2 : 1;
    }

    public int followCount(String uid) {
        int n = 0;
        for (Follow f : follows) {
            if (f.uid.equals(uid)) {
                n++;
            }
        }
        return n;
    }

    public int followerCount(String uid) {
        int n = 0;
        for (Follow f : follows) {
            if (f.focusUid.equals(uid)) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- collections

    public boolean collected(String uid, String tid, boolean circle) {
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        for (Collect c : collects) {
            if (c.uid.equals(uid) && c.tid.equals(tid) && "0".equals(c.type) == circle) {
                return true;
            }
        }
        return false;
    }
}
