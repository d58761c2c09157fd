// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the app only reads, from the seed file: config, news and banners, flashes, global market
 * figures, coins, K-lines, exchange tickers, hot words. Filtered, sorted and paged here.
 */
public class InfoServices implements Domain {
    /** coin lists: the client sends no perpage */
    static final int COINS_PER_PAGE = 20;

    @Override
    public void register(Map<String, Service> s) {
        // WelcomeActivity, ContactActivity: version -> the config object
        s.put("App.Config.GetList", req -> new JSONObject(req.store.seed.getJSONObject("config").toString()));
        // NewsView: page, perpage -> {items:[NewsItem], banners (page 1)}; an empty page past the end
        s.put("App.News.NewsList", req -> {
            List<JSONObject> news = news(req.store);
            JSONArray items = new JSONArray();
            for (JSONObject n : req.page(news, 20)) {
                items.put(newsItem(n));
            }
            JSONObject data = new JSONObject().put("items", items);
            if (req.page() == 1) {
                JSONArray banners = new JSONArray();
                for (JSONObject n : news) {
                    if (n.optBoolean("banner")) {
                        banners.put(new JSONObject().put("title", n.optString("title")).put("tag", n.optString("tag"))
                                .put("thumb", n.optString("thumb")).put("URL", n.optString("URL")));
                    }
                }
                data.put("banners", banners);
            }
            return data;
        });
        // FlashListView: page, perpage -> {items:[{id, title, content, created_at, sort}]}, newest first
        s.put("App.Flash.GetList", req -> {
            JSONArray items = new JSONArray();
            for (JSONObject f : req.page(flashes(req.store), 20)) {
                items.put(new JSONObject(f.toString()));
            }
            return new JSONObject().put("items", items);
        });
        // CoinListFragment, AccountFragment: -> {data:{quotes:{USD, CNY}}}
        s.put("App.News.Getglobal", req -> new JSONObject().put("data",
                new JSONObject().put("quotes", new JSONObject(req.store.seed.getJSONObject("global").toString()))));
        // CoinListFragment: page, asc, sortfield (marketcap | change) -> {maxpage, data:[Coin]}
        s.put("App.Coin.CoinList", req -> {
            List<JSONObject> coins = coins(req.store);
            Comparator<JSONObject> by = "change".equals(req.param("sortfield"))
                    ? Comparator.comparingDouble(c -> c.optDouble("change_percent"))
                    : Comparator.comparingDouble(c -> c.optDouble("market_value"));
            coins.sort("1".equals(req.param("asc")) ? by : by.reversed());
            return coinPage(req, coins);
        });
        // CoinListFragment (name=bitcoin), CoinDetailActivity (name=code): type d | w | m | y | all -> {value:[[date, n]]}
        s.put("App.Coin.CoinK", req -> {
            JSONObject coin = coin(req.store, req.param("name"));
            JSONArray series = req.store.seed.getJSONObject("klines").optJSONArray(coin.optString("code"));
            JSONArray value = new JSONArray();
            if (series != null && series.length() > 0) {
                SimpleDateFormat f = new SimpleDateFormat(Store.DATE_FORMAT, Locale.ROOT);
                long last = f.parse(series.getJSONArray(series.length() - 1).getString(0)).getTime();
                long span = span(req.param("type"));
                for (int i = 0; i < series.length(); i++) {
                    JSONArray p = series.getJSONArray(i);
                    if (span < 0 || last - f.parse(p.getString(0)).getTime() <= span) {
                        value.put(new JSONArray().put(p.getString(0)).put(p.get(1)));
                    }
                }
            }
            return new JSONObject().put("value", value);
        });
        // CoinDetailActivity: name, code, market, platform -> {data:{header and info fields}}
        s.put("App.Coin.Coininfo", req -> {
            JSONObject c = coin(req.store, req.param("code").isEmpty() ? req.param("name") : req.param("code"));
            JSONObject info = c.optJSONObject("info");
            double cny = c.optDouble("price_cny");
            double pct = c.optDouble("change_percent");
            JSONObject d = new JSONObject(info == null ? "{}" : info.toString());
            d.put("logo", c.optString("logo"));
            d.put("name", c.optString("name"));
            d.put("price_cny", c.optDouble("price_cny"));
            d.put("price", c.optDouble("price_usd"));
            d.put("change", Math.round(cny * pct / (100 + pct) * 100) / 100.0);
            d.put("change_percent", pct);
            d.put("vol", c.optDouble("vol"));
            d.put("rank", c.optInt("rank"));
            d.put("marketcap", c.optDouble("market_value"));
            d.put("supply", c.optDouble("supply"));
            return new JSONObject().put("data", d);
        });
        // CoinDetailActivity: name=code, page -> {maxpage, data:[CoinTicker]}, the biggest volume first
        s.put("App.Coin.Get", req -> {
            JSONObject coin = coin(req.store, req.param("name"));
            List<JSONObject> tickers = new ArrayList<>();
            JSONArray all = req.store.seed.getJSONArray("tickers");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString("code").equals(coin.optString("code"))) {
                    tickers.add(new JSONObject(all.getJSONObject(i).toString()));
                }
            }
            tickers.sort(Comparator.comparingDouble((JSONObject t) -> t.optDouble("amount")).reversed());
            return coinPage(req, tickers);
        });
        // CoinResultView: keyword, page, perpage -> {items:[Coin]}; code, name or full name containing the keyword
        s.put("App.Coin.Search", req -> {
            JSONArray items = new JSONArray();
            for (JSONObject c : req.page(searchCoins(req.store, req.param("keyword")), 20)) {
                items.put(c);
            }
            return new JSONObject().put("items", items);
        });
        // SearchActivity: -> [{keyword}], the most wanted first
        s.put("App.Hotword.GetList", req -> {
            List<JSONObject> words = list(req.store.seed.getJSONArray("hotwords"));
            words.sort(Comparator.comparingInt((JSONObject w) -> w.optInt("weight")).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject w : words) {
                data.put(new JSONObject().put("keyword", w.optString("keyword")));
            }
            return data;
        });
    }

    private static long span(String type) {
        long day = 24L * 3600 * 1000;
        switch (type) {
            case "d": return day;
            case "w": return 7 * day;
            case "m": return 30 * day;
            case "y": return 365 * day;
            default: return -1;
        }
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** seed news, newest first (date is unix seconds) */
    static List<JSONObject> news(Store store) throws Exception {
        List<JSONObject> news = list(store.seed.optJSONArray("news"));
        news.sort(Comparator.comparingLong((JSONObject n) -> Long.parseLong(n.optString("date", "0"))).reversed());
        return news;
    }

    /** NewsItem fields */
    static JSONObject newsItem(JSONObject n) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "type", "title", "hits", "description", "copyfrom", "thumb", "date", "URL"}) {
            o.put(k, n.optString(k));
        }
        return o;
    }

    static List<JSONObject> flashes(Store store) throws Exception {
        List<JSONObject> flashes = list(store.seed.optJSONArray("flashes"));
        flashes.sort(Comparator.comparingLong((JSONObject f) -> f.optLong("created_at")).reversed());
        return flashes;
    }

    static JSONObject latestNews(Store store) throws Exception {
        List<JSONObject> news = news(store);
        return news.isEmpty() ? null : news.get(0);
    }

    static JSONObject latestFlash(Store store) throws Exception {
        List<JSONObject> f = flashes(store);
        return f.isEmpty() ? null : f.get(0);
    }

    /** Coin rows (without the detail "info") */
    static List<JSONObject> coins(Store store) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : list(store.seed.optJSONArray("coins"))) {
            JSONObject o = new JSONObject(c.toString());
            o.remove("info");
            out.add(o);
        }
        return out;
    }

    static List<JSONObject> searchCoins(Store store, String keyword) throws Exception {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        if (k.isEmpty()) {
            return out;
        }
        for (JSONObject c : coins(store)) {
            if (c.optString("code").toLowerCase(Locale.ROOT).contains(k)
                    || c.optString("name").toLowerCase(Locale.ROOT).contains(k)
                    || c.optString("fullname").toLowerCase(Locale.ROOT).contains(k)) {
                out.add(c);
            }
        }
        return out;
    }

    /** a seed coin by code or name (e.g. "bitcoin" or "BTC") */
    static JSONObject coin(Store store, String key) throws Exception {
        for (JSONObject c : list(store.seed.optJSONArray("coins"))) {
            if (c.optString("code").equalsIgnoreCase(key) || c.optString("name").equalsIgnoreCase(key)) {
                return c;
            }
        }
        throw new Refusal(404, "没有找到该币种");
    }

    /** {maxpage, data:[...]} with COINS_PER_PAGE rows a page */
    private static JSONObject coinPage(Req req, List<JSONObject> rows) throws Exception {
        int maxpage = Math.max(1, (rows.size() + COINS_PER_PAGE - 1) / COINS_PER_PAGE);
        int from = (req.page() - 1) * COINS_PER_PAGE;
        JSONArray data = new JSONArray();
        for (int i = from; i >= 0 && i < Math.min(rows.size(), from + COINS_PER_PAGE); i++) {
            data.put(rows.get(i));
        }
        return new JSONObject().put("maxpage", maxpage).put("data", data);
    }
}
