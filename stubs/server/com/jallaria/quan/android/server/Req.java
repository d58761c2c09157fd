// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One call as a service sees it: the fields of the query string and of the form or multipart
 * body, the uploaded file (multipart part "file"), and the caller.
 */
public class Req {
    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> params;
    public final Store store;
    /** bytes, file name and content type of the multipart part "file"; null when none came */
    public byte[] file;
    public String fileName;
    public String fileType;

    Req(String method, String host, String path, Map<String, String> params, Store store) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.params = params;
        this.store = store;
    }

    public Store store() {
        return store;
    }

    public String host() {
        return host;
    }

    public byte[] file() {
        return file;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** the field's value, "" when absent */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "page", 1 when absent or below 1 */
    public int page() {
        return Math.max(1, intParam("page", 1));
    }

    /** "perpage", def when absent or below 1 */
    public int perPage(int def) {
        int n = intParam("perpage", def);
        return n < 1 ? def : n;
    }

    /**
     * The caller, by the session token that HttpUtil adds when logged in (it comes with the
     * caller's uid and aid, which are not trusted on their own: some callers put another user's
     * uid there). Null when anonymous or the token is unknown.
     */
    public Store.User user() {
        return store.userByToken(param("token"));
    }

    /** The caller, or a refusal when not logged in. */
    public Store.User needUser() throws Refusal {
        Store.User u = user();
        if (u == null) {
            throw new Refusal(401, "请先登录");
        }
        return u;
    }

    /** the uid of the caller, "" when anonymous */
    public String viewerUid() {
        Store.User u = user();
        return u == null ? "" : u.uid;
    }

    /** One page of a list: page and perpage from the request. */
    public <T> List<T> page(List<T> all, int defPerPage) {
        int per = perPage(defPerPage);
        int from = (page() - 1) * per;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + per)));
    }
}
