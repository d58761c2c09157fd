/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that the
 * app reaches through the JVM's proxy settings while keeping its own URLs. Plain http comes as
 * proxy requests ("POST http://api.example/ HTTP/1.1"), https as "CONNECT host:443" followed by
 * TLS with the certificate that keytool makes at build time (pom.xml, generate-test-resources).
 * Every host answers every service at "/"; state is kept in memory (Store), read-only data comes
 * from stubs/server/seed.json. Used by the tests and the start example.
 */
package com.jallaria.quan.android.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ApiServer {
    /** where uploads and generated pictures are served: /upload/<n>.jpg, /png/<name>.png */
    public static final String IMG_HOST = "http://img.quan.example";
    /** where article, news and coin pages are served */
    public static final String WEB_HOST = "http://web.quan.example";

    /** one file per domain of services */
    static final Domain[] DOMAINS = {
            new UserServices(), new InfoServices(), new CircleServices(),
            new MediaServices(), new SocialServices(), new SearchServices()
    };

    private static ApiServer shared;

    private final ServerSocket serverSocket;
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final ExecutorService threads;
    private final SSLSocketFactory tls;
    private final JSONObject seed;
    private volatile Store store;

    /**
     * Starts the server once (per class loader, i.e. per Robolectric sandbox) and points the proxy
     * properties at it; later calls return the running one.
     */
    public static synchronized ApiServer startShared() {
        if (shared == null) {
            try {
                shared = new ApiServer();
            } catch (IOException e) {
                throw new IllegalStateException("API server did not start", e);
            }
        }
        shared.useAsProxy();
        return shared;
    }

    public static synchronized ApiServer shared() {
        return shared;
    }

    ApiServer() throws IOException {
        seed = Store.readSeed();
        store = new Store(seed);
        for (Domain d : DOMAINS) {
            d.register(services);
        }
        tls = loadTls();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        threads.execute(this::acceptLoop);
        log("listening on 127.0.0.1:" + port() + (tls == null ? " (no TLS keystore: https off)" : ""));
    }

    /** http.proxyHost/Port and https.proxyHost/Port to this server, no non-proxy hosts */
    public void useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    // ---------------------------------------------------------------- test-side calls

    /** the parameters of the last service request, as the server read them */
    public volatile Map<String, String> lastParams;

    /** the scheme (http or https) each service was last called over */
    public final Map<String, String> schemes = new java.util.concurrent.ConcurrentHashMap<>();

    /** services that answer HTTP 500 with no body, as a failed network leaves the app with null */
    public final java.util.Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** services refused with this ret, as a server error answers */
    public final Map<String, Integer> refused = new java.util.concurrent.ConcurrentHashMap<>();

    public Store store() {
        return store;
    }

    /** the SMS code last made for the phone (App.User.Sms), or null */
    public String smsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    /** logs the phone in as App.User.Sms + App.User.Login would; returns Login's data */
    public JSONObject login(String phone) {
        synchronized (store) {
            try {
                return UserServices.login(store, phone, UserServices.sendCode(store, phone));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** drops all state and loads the seed again */
    public void reset() {
        synchronized (store) {
            store = new Store(seed);
        }
        down.clear();
        refused.clear();
        schemes.clear();
        log("reset");
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                threads.execute(() -> serve(s));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10 * 60 * 1000);
            InputStream raw = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // The first head is read byte by byte, so nothing of a TLS handshake is read with it.
            Http.Head first = Http.readHead(raw);
            if (first == null) {
                return;
            }
            if ("CONNECT".equals(first.method)) {
                String host = first.target;
                int port = 443;
                int colon = host.lastIndexOf(':');
                if (colon > 0) {
                    port = Integer.parseInt(host.substring(colon + 1));
                    host = host.substring(0, colon);
                }
                if (tls == null) {
                    Http.respond(out, 502, "Bad Gateway", "text/plain", new byte[0], true);
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, port, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                exchange(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), null, "https", host);
            } else {
                exchange(new BufferedInputStream(raw), out, first, "http", null);
            }
        } catch (SocketException e) {
            // client went away
        } catch (IOException e) {
            if (!(e instanceof java.net.SocketTimeoutException)) {
                log("connection: " + e);
            }
        }
    }

    /** requests on one connection until it closes */
    private void exchange(InputStream in, OutputStream out, Http.Head head, String scheme, String tunnelHost)
            throws IOException {
        if (head == null) {
            head = Http.readHead(in);
        }
        while (head != null) {
            byte[] body = Http.readBody(in, head);
            boolean close = "close".equalsIgnoreCase(head.header("connection"));
            handle(head, body, scheme, tunnelHost, out, close);
            if (close) {
                return;
            }
            head = Http.readHead(in);
        }
    }

    private void handle(Http.Head head, byte[] body, String scheme, String tunnelHost, OutputStream out,
                        boolean close) throws IOException {
        String host;
        String path;
        String query;
        if (head.target.startsWith("http://") || head.target.startsWith("https://")) {
            URI uri = URI.create(head.target);
            host = uri.getHost();
            path = uri.getRawPath();
            query = uri.getRawQuery();
        } else {
            host = tunnelHost != null ? tunnelHost : head.header("host").replaceFirst(":\\d+$", "");
            int q = head.target.indexOf('?');
            path = q >= 0 ? head.target.substring(0, q) : head.target;
            query = q >= 0 ? head.target.substring(q + 1) : null;
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        Map<String, String> params = new LinkedHashMap<>();
        Http.parseForm(query, params);
        Req req = new Req(head.method, host, path, params, store);
        String type = head.header("content-type").toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/")) {
            Http.parseMultipart(body, head.header("content-type"), req);
        } else if (body.length > 0) {
            Http.parseForm(new String(body, StandardCharsets.UTF_8), params);
        }

        String service = params.get("service");
        if (service != null && down.contains(service)) {
            log(service + " -> down");
            Http.respond(out, 500, "Internal Server Error", "text/plain", new byte[0], close);
        } else if (service != null) {
            lastParams = params;
            schemes.put(service, scheme);
            byte[] json = call(service, req).getBytes(StandardCharsets.UTF_8);
            if (head.header("accept-encoding").toLowerCase(Locale.ROOT).contains("gzip")) {
                java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
                try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
                    gz.write(json);
                }
                Http.respond(out, 200, "OK", "application/json; charset=utf-8", "Content-Encoding: gzip\r\n",
                        zipped.toByteArray(), close);
            } else {
                Http.respond(out, 200, "OK", "application/json; charset=utf-8", json, close);
            }
        } else if ("GET".equals(head.method)) {
            serveFile(host, path, out, close);
        } else {
            log(head.method + " " + scheme + "://" + host + path + " without service");
            Http.respond(out, 404, "Not Found", "text/plain", new byte[0], close);
        }
    }

    /** runs a service and wraps its answer in {ret, data, msg} */
    String call(String name, Req req) {
        JSONObject env = new JSONObject();
        try {
            Service s = services.get(name);
            if (s == null) {
                throw new Refusal(404, "接口不存在：" + name);
            }
            if (refused.containsKey(name)) {
                throw new Refusal(refused.get(name), "服务器繁忙");
            }
            Object data;
            synchronized (store) {
                data = s.handle(req);
            }
            env.put("ret", 200);
            env.put("data", data == null ? new JSONObject() : data);
            env.put("msg", "");
            log(name + " -> 200");
        } catch (Refusal r) {
            try {
                env.put("ret", r.code);
                env.put("msg", r.getMessage());
            } catch (org.json.JSONException ignored) {
            }
            log(name + " -> " + r.code + " " + r.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                env.put("ret", 500);
                env.put("msg", "服务器错误");
            } catch (org.json.JSONException ignored) {
            }
            log(name + " -> 500 " + e);
        }
        return env.toString();
    }

    // ---------------------------------------------------------------- files and pages

    private void serveFile(String host, String path, OutputStream out, boolean close) throws IOException {
        if (IMG_HOST.endsWith("//" + host)) {
            if (path.startsWith("/upload/")) {
                Store.Upload u;
                synchronized (store) {
                    u = store.uploads.get(path.substring("/upload/".length()));
                }
                if (u != null) {
                    Http.respond(out, 200, "OK", u.contentType, u.bytes, close);
                    return;
                }
            } else if (path.startsWith("/png/") && path.endsWith(".png")) {
                Http.respond(out, 200, "OK", "image/png", Png.make(path.substring(5, path.length() - 4)), close);
                return;
            }
            Http.respond(out, 404, "Not Found", "text/plain", new byte[0], close);
            return;
        }
        String[] page = pageFor("http://" + host + path);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head>"
                + "<body><h3>" + page[0] + "</h3><p>" + page[1] + "</p></body></html>";
        Http.respond(out, 200, "OK", "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), close);
    }

    /** title and text of a page the app opens in WebActivity: a news item, an article, a coin site */
    private String[] pageFor(String url) {
        synchronized (store) {
            JSONArray news = seed.optJSONArray("news");
            for (int i = 0; news != null && i < news.length(); i++) {
                JSONObject n = news.optJSONObject(i);
                if (url.equals(n.optString("URL"))) {
                    return new String[]{n.optString("title"), n.optString("description")};
                }
            }
            for (Store.Media m : store.media) {
                if (url.equals(m.url)) {
                    return new String[]{m.title, m.description};
                }
            }
            JSONArray coins = seed.optJSONArray("coins");
            for (int i = 0; coins != null && i < coins.length(); i++) {
                JSONObject c = coins.optJSONObject(i);
                JSONObject info = c.optJSONObject("info");
                if (info != null && url.equals(info.optString("siteurl"))) {
                    return new String[]{c.optString("fullname"), info.optString("coindesc")};
                }
            }
        }
        return new String[]{"圈子", ""};
    }

    // ---------------------------------------------------------------- TLS

    /**
     * The key made by keytool at build time: -Dquan.server.keystore, else quan-server.p12 beside
     * the trust store named by -Djavax.net.ssl.trustStore. Null (https refused) when missing.
     */
    private static SSLSocketFactory loadTls() {
        String path = System.getProperty("quan.server.keystore");
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (path == null && trust != null) {
            path = new File(new File(trust).getAbsoluteFile().getParentFile(), "quan-server.p12").getPath();
        }
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        char[] pass = System.getProperty("quan.server.keystorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "quanpass")).toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            // the first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own
            // TLS classes fail to initialise beside it
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            log("TLS keystore " + path + " not usable: " + e);
            return null;
        }
    }
}
