// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * User and account: SMS code and login, profile, a user's page, anonymous identity, big-V
 * request, and the two image uploads.
 */
public class UserServices implements Domain {

    @Override
    public void register(Map<String, Service> s) {
        // LoginActivity: GET ApiUrls.SMS_URL (phone in the query)
        s.put("App.User.Sms", req -> {
            String phone = req.param("phone").trim();
            if (phone.length() != 11) {
                throw new Refusal(400, "请输入正确的手机号");
            }
            sendCode(req.store, phone);
            return null;
        });
        // LoginActivity: phone, code -> the user object that becomes the profile
        s.put("App.User.Login", req -> login(req.store, req.param("phone").trim(), req.param("code").trim()));
        // AccountFragment: merged into the stored profile
        s.put("App.User.Getuserinfo", req -> userJson(req.store, req.needUser()));
        // SetNickActivity, SetDescActivity, UserPageActivity (cover), ProfileActivity: the fields sent are set
        s.put("App.User.Upuser", req -> {
            Store.User u = req.needUser();
            if (req.has("realname")) {
                u.realname = req.param("realname");
            }
            if (req.has("realavatar")) {
                u.realavatar = req.param("realavatar");
            }
            if (req.has("realsummary")) {
                u.realsummary = req.param("realsummary");
            }
            if (req.has("bgwall")) {
                u.bgwall = req.param("bgwall");
            }
            return null;
        });
        // UserPageActivity: hisuid, page, perpage -> {user, publish:[MediaBean]}
        s.put("App.User.Hisdynamic", req -> {
            Store store = req.store;
            Store.User him = store.userByUid(req.param("hisuid"));
            if (him == null) {
                throw new Refusal(404, "用户不存在");
            }
            String viewer = req.viewerUid();
            JSONObject user = new JSONObject();
            user.put("uid", him.uid);
            user.put("bgwall", him.bgwall);
            user.put("realname", him.realname);
            user.put("realavatar", him.realavatar);
            user.put("realsummary", him.realsummary);
            user.put("behavior", store.behavior(viewer, him.uid));
            user.put("follow", store.followCount(him.uid));
            user.put("follower", store.followerCount(him.uid));
            user.put("userstatus", Integer.parseInt(him.userstatus));
            List<Store.Media> his = new ArrayList<>();
            for (Store.Media m : Store.newestFirst(store.media)) {
                if (m.uid.equals(him.uid)) {
                    his.add(m);
                }
            }
            JSONArray publish = new JSONArray();
            for (Store.Media m : req.page(his, 20)) {
                publish.put(MediaServices.mediaBean(store, m, viewer));
            }
            JSONObject data = new JSONObject();
            data.put("user", user);
            data.put("publish", publish);
            return data;
        });
        // ChangeActivity: a new anonymous nickname and avatar (the aid stays, so old posts stay one's own)
        s.put("App.User.Changeanon", req -> {
            Store.User u = req.needUser();
            req.store.newAnonIdentity(u);
            ApiServer.log("anonymous identity of " + u.uid + " is now " + u.nickname);
            return userJson(req.store, u);
        });
        // AuthActivity: content -> a big-V request kept for review (there is no reviewer here)
        s.put("App.User.Auth", req -> {
            Store.User u = req.needUser();
            if (req.param("content").trim().isEmpty()) {
                throw new Refusal(400, "请填写认证说明");
            }
            Store.AuthRequest a = new Store.AuthRequest();
            a.uid = u.uid;
            a.fields.putAll(req.params);
            req.store.add(req.store.authRequests, a);
            return null;
        });
        // PublishActivity (post images) and UserPageActivity (cover): multipart part "file"
        s.put("App.Upload.Go", UserServices::upload);
        s.put("App.Uservia.Go", UserServices::upload);
    }

    /** makes, keeps and logs a 6-digit code for the phone (the SMS gateway's part) */
    static String sendCode(Store store, String phone) {
        String code = String.format("%06d", store.random.nextInt(1000000));
        store.smsCodes.put(phone, code);
        ApiServer.log("SMS " + phone + " code " + code);
        return code;
    }

    /** checks the code; a new phone gets a new user; every login gets a new token */
    static JSONObject login(Store store, String phone, String code) throws Exception {
        String expected = store.smsCodes.get(phone);
        if (phone.isEmpty() || code.isEmpty() || !code.equals(expected)) {
            throw new Refusal(400, "验证码错误");
        }
        store.smsCodes.remove(phone);
        Store.User u = store.userByPhone(phone);
        if (u == null) {
            u = store.newUser(phone);
            ApiServer.log("new user " + u.uid + " for " + phone);
        }
        u.token = store.token();
        return userJson(store, u);
    }

    /** the login / profile object (UserProfile.updateFrom reads these keys) */
    static JSONObject userJson(Store store, Store.User u) throws Exception {
        int posts = 0;
        for (Store.Media m : store.media) {
            if (m.uid.equals(u.uid)) {
                posts++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("uid", u.uid);
        o.put("aid", u.aid);
        o.put("token", u.token);
        o.put("nickname", u.nickname);
        o.put("avatar", u.avatar);
        o.put("realname", u.realname);
        o.put("realavatar", u.realavatar);
        o.put("realsummary", u.realsummary);
        o.put("bgwall", u.bgwall);
        o.put("follow", store.followCount(u.uid));
        o.put("follower", store.followerCount(u.uid));
        o.put("certificationSum", posts);
        o.put("userstatus", u.userstatus);
        return o;
    }

    /** UserInfo (follow lists, fans, search): behavior is the viewer's relation to the user */
    static JSONObject userInfo(Store store, Store.User u, String viewer, String date) throws Exception {
        JSONObject o = new JSONObject();
        o.put("uid", u.uid);
        o.put("realname", u.realname);
        o.put("realavatar", u.realavatar);
        o.put("realsummary", u.realsummary);
        o.put("userstatus", Integer.parseInt(u.userstatus));
        o.put("behavior", store.behavior(viewer, u.uid));
        o.put("date", date);
        return o;
    }

    /** stores the bytes and answers {code:1, url} with the URL they are served at */
    static Object upload(Req req) throws Exception {
        if (req.file == null || req.file.length == 0) {
            throw new Refusal(400, "没有收到图片");
        }
        String ext = ".jpg";
        String fileName = req.fileName == null ? "" : req.fileName.toLowerCase();
        if (fileName.endsWith(".png")) {
            ext = ".png";
        }
        Store.Upload u = new Store.Upload();
        u.name = req.store.nextId("upload", 1) + ext;
        u.bytes = req.file;
        u.contentType = ext.equals(".png") ? "image/png" : "image/jpeg";
        req.store.uploads.put(u.name, u);
        JSONObject data = new JSONObject();
        data.put("code", 1);
        data.put("url", ApiServer.IMG_HOST + "/upload/" + u.name);
        ApiServer.log("stored upload " + u.name + " (" + u.bytes.length + " bytes)");
        return data;
    }
}
