// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Search over everything the store and the seed hold: named posts and articles, circle posts,
 * users, news and coins whose text contains the keyword.
 */
public class SearchServices implements Domain {

    @Override
    public void register(Map<String, Service> s) {
        // SearchActivity: keyword, page, perpage (10) -> {media, circle, user, news, coins}
        s.put("App.Hotword.Search", req -> {
            String k = req.param("keyword").trim().toLowerCase(Locale.ROOT);
            if (k.isEmpty()) {
                throw new Refusal(400, "请输入搜索内容");
            }
            Store store = req.store;
            String viewer = req.viewerUid();

            List<Store.Media> media = new ArrayList<>();
            for (Store.Media m : Store.newestFirst(store.media)) {
                if (matches(k, m.content, m.title, m.description)) {
                    media.add(m);
                }
            }
            JSONArray mediaJson = new JSONArray();
            for (Store.Media m : req.page(media, 10)) {
                mediaJson.put(MediaServices.mediaBean(store, m, viewer));
            }

            List<Store.Post> posts = new ArrayList<>();
            for (Store.Post p : Store.newestFirst(store.posts)) {
                if (matches(k, p.content)) {
                    posts.add(p);
                }
            }
            JSONArray circleJson = new JSONArray();
            for (Store.Post p : req.page(posts, 10)) {
                circleJson.put(CircleServices.anonBean(store, p, viewer));
            }

            List<Store.User> users = new ArrayList<>();
            for (Store.User u : store.users) {
                if (!u.realname.isEmpty() && matches(k, u.realname, u.realsummary)) {
                    users.add(u);
                }
            }
            JSONArray userJson = new JSONArray();
            for (Store.User u : req.page(users, 10)) {
                userJson.put(UserServices.userInfo(store, u, viewer, u.date));
            }

            List<JSONObject> news = new ArrayList<>();
            for (JSONObject n : InfoServices.news(store)) {
                if (matches(k, n.optString("title"), n.optString("description"))) {
                    news.add(n);
                }
            }
            JSONArray newsJson = new JSONArray();
            for (JSONObject n : req.page(news, 10)) {
                newsJson.put(InfoServices.newsItem(n));
            }

            JSONArray coinsJson = new JSONArray();
            for (JSONObject c : req.page(InfoServices.searchCoins(store, k), 10)) {
                coinsJson.put(c);
            }

            return new JSONObject().put("media", mediaJson).put("circle", circleJson).put("user", userJson)
                    .put("news", newsJson).put("coins", coinsJson);
        });
    }

    static boolean matches(String keyword, String... texts) {
        for (String t : texts) {
            if (t != null && t.toLowerCase(Locale.ROOT).contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
