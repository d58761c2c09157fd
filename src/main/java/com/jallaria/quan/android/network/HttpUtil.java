/*
 * Static HTTP helpers sharing one OkHttp client with 30-second timeouts. httpGet, httpPost and
 * uploadImage each check connectivity first, send a User-Agent built from device id, channel and
 * version, and request gzip. Each returns the body as a string, or null on any failure. httpPost
 * also fills in default form fields (secret, logged-in user data, version) before signing them, so
 * sign must run after every field is added. Gzip bodies are decoded by readGzipStream because
 * Accept-Encoding is set by hand.
 */
package com.jallaria.quan.android.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.DeviceInfo;
import com.jallaria.quan.android.util.FileNameUtils;
import com.jallaria.quan.android.util.StringChecks;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    /**
     * Value of a reply's "ret" field that callers treat as success.
     */
    public static int SUCCESS_CODE = 200;

    public final static String CONTENT_ENCODING = "content-encoding";
    public final static String ACCEPT_ENCODING = "Accept-encoding";
    public final static String GZIP = "gzip";

    public final static String USER_AGENT = "User-Agent";
    public final static String USER_AGENT_PREFIX = "Android SampleApp";

    private static final String LOG_TAG = "SampleApp-Network";

    /**
     * Calls run synchronously via execute(), so callers must already be off the main thread.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * False for a null context, no connectivity service or no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isAvailable();
        }
        return false;
    }

    /**
     * Escapes spaces and non-ASCII characters but leaves the listed characters alone, so URL
     * delimiters and existing %XX escapes survive; only httpGet uses it.
     */
    private static String encodeUrl(String url) {
        return Uri.encode(url, "@#&=*-_.,:!?()/~\'%");
    }

    public static String buildUserAgent(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = packageInfo == null ? context.getString(R.string.version_name) : packageInfo.versionName;

        DeviceInfo info = new DeviceInfo(context);

        // Gives "Android SampleApp/<device id>/<channel>/<version>"; the version falls back to the
        // version_name resource if the package lookup fails.
        return USER_AGENT_PREFIX + "/" + info.getDeviceId() + "/" + getChannel(context) + "/" + version;
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // A missing key makes String.valueOf return the text "null", not "unknown".
                return String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public static String httpGet(Context context, String url) {
        // Offline returns null without a call, the same result as a non-2xx reply or an exception.
        if (!isNetworkAvailable(context)) {
            return null;
        }
        Request request = new Request.Builder()
                .url(encodeUrl(url))
                .get()
                .header(USER_AGENT, buildUserAgent(context))
                .header(ACCEPT_ENCODING, GZIP)
                .build();
        String result = null;
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // Since Accept-Encoding was set by hand, OkHttp does not decompress transparently,
                // so this header decides the decoding path.
                if (GZIP.equals(response.header(CONTENT_ENCODING))) {
                    result = readGzipStream(response.body().byteStream());
                } else {
                    result = response.body().string();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "The request httpGetUtil: " + url + " " + result);
        return result;
    }

    // Hashes the non-empty values in key order and stores the result under "sign".
    private static void sign(Map<String, String> params) {
        if (params == null) {
            return;
        }

        // Keys are re-sorted here whatever the map type, so values are hashed in alphabetical key
        // order.
        Set<String> keys = new TreeSet<>();
        keys.addAll(params.keySet());

        String hashStr = "";
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            String value = params.get(key);
            Log.d(LOG_TAG, "sign " + key);

            // Empty or null values are skipped and the rest are joined with no separator: {b=2,
            // a=1, c=""} hashes "12". An existing "sign" entry is hashed too before being
            // replaced.
            if (StringChecks.isNullOrEmpty(value)) {
                continue;
            }

            hashStr += value;
        }

        String hash = FileNameUtils.signHash(hashStr);

        Log.d(LOG_TAG, "sign res " + hash);
        params.put("sign", hash);
    }

    /**
     * Sends the file as multipart field "file" typed image/jpeg whatever its format. It returns
     * null when offline, when the file is null or missing, or when the request fails. No secret,
     * user fields or sign are added, and the URL is not re-encoded.
     */
    public static String uploadImage(Context context, String url, File file) {
        if (!isNetworkAvailable(context)) {
            return null;
        }

        if (file != null && file.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("image/jpeg"), file));

            Request request = new Request.Builder()
                    .header(USER_AGENT, buildUserAgent(context))
                    .header(ACCEPT_ENCODING, GZIP)
                    .url(url)
                    .post(builder.build())
                    .build();

            String result = null;
            try (Response response = CLIENT.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    if (GZIP.equals(response.header(CONTENT_ENCODING))) {
                        result = readGzipStream(response.body().byteStream());
                    } else {
                        result = response.body().string();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "The upload image result: " + result);
            return result;
        }

        return null;
    }

    /**
     * Mutates the caller's map: added defaults and "sign" remain in it afterwards. A null map
     * sends an empty, unsigned form.
     */
    public static String httpPost(Context context, String url,
                                  Map<String, String> params) {
        if (!isNetworkAvailable(context)) {
            return null;
        }
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            // Defaults never override a key the caller already set.
            if (!params.containsKey("secret")) {
                params.put("secret", ApiUrls.SECRET);
            }

            UserStorage userStorage = new UserStorage(context);
            UserProfile userProfile = userStorage.loadProfile();
            // User fields are added only for a logged-in profile, and uid only when the stored one
            // is non-empty.
            if (userProfile.isLoggedIn()) {
                if (!params.containsKey("aid")) {
                    params.put("aid", userProfile.getAid());
                }
                if (!params.containsKey("token")) {
                    params.put("token", userProfile.getToken());
                }
                if (!params.containsKey("nickname")) {
                    params.put("nickname", userProfile.getNickname());
                }
                if (!params.containsKey("avatar")) {
                    params.put("avatar", userProfile.getAvatar());
                }
                if (!params.containsKey("uid") && !StringChecks.isNullOrEmpty(userProfile.getUid())) {
                    params.put("uid", userProfile.getUid());
                }
            }

            if (!params.containsKey("version")) {
                params.put("version", context.getString(R.string.version_name));
            }

            // Signing after the defaults lets the hash cover them; anything added to the map later
            // would not be covered.
            sign(params);

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!StringChecks.isNullOrEmpty(entry.getValue())) {
                    try {
                        // Values are URL-encoded here and passed via addEncoded so FormBody does
                        // not encode them again; keys go out as they are, in the map's iteration
                        // order.
                        builder.addEncoded(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 support is required of every Java platform, so this path is not
                        // expected; if it ran, the field would be dropped.
                        e.printStackTrace();
                    }
                } else {
                    // Empty values are still sent as empty fields even though sign left them out
                    // of the hash.
                    builder.addEncoded(entry.getKey(), "");
                }
            }
        }

        Request request = new Request.Builder()
                .header(USER_AGENT, buildUserAgent(context))
                .header(ACCEPT_ENCODING, GZIP)
                .url(url)
                .post(builder.build())
                .build();

        String result = null;
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                if (GZIP.equals(response.header(CONTENT_ENCODING))) {
                    result = readGzipStream(response.body().byteStream());
                } else {
                    result = response.body().string();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "The response httpPostUtil: " + url + " the result: " + result);
        return result;
    }

    /**
     * Reads the gzip body as UTF-8 line by line and appends \n to each line, so "a\r\nb" comes
     * back as "a\nb\n".
     */
    private static String readGzipStream(InputStream in) {
        StringBuffer sb = new StringBuffer();
        try {
            GZIPInputStream gis = new GZIPInputStream(in);
            InputStreamReader isReader = new InputStreamReader(gis, "UTF-8");

            BufferedReader br = new BufferedReader(isReader);
            sb = new StringBuffer();
            String readString;

            while ((readString = br.readLine()) != null) {
                sb.append(readString).append("\n");
            }
            isReader.close();
            gis.close();
        } catch (IOException e) {
            // A read error returns the lines gathered so far; a body that is not gzip at all
            // yields an empty string.
            e.printStackTrace();
        }

        return sb.toString();
    }
}
