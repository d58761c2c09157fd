/*
 * Saves a server config JSON object into the private "configs" SharedPreferences file and reads
 * single values back by key. saveConfigs stores the scalar fields as strings. It stores the nested
 * "officials" array and the "qrcode_download" and "update" objects as their JSON text, so readers
 * must parse those again. getConfig returns "" for any key never saved.
 */
package com.jallaria.quan.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigStore {

    public static void saveConfigs(Context context, JSONObject jsonObject) {
        SharedPreferences preferences = context.getSharedPreferences("configs", Context.MODE_PRIVATE);
        JSONArray officialsJsonArray = jsonObject.optJSONArray("officials");
        JSONObject jsonObjectQr = jsonObject.optJSONObject("qrcode_download");
        JSONObject jsonObjectUpdate = jsonObject.optJSONObject("update");
        // optString yields "" for absent fields, and the stored key for the QR object is "qr".
        // commit writes synchronously, so a caller on the main thread waits for the disk write.
        preferences.edit().putString("helpUrl", jsonObject.optString("helpUrl"))
                .putString("weixinPic", jsonObject.optString("weixinPic"))
                .putString("terms", jsonObject.optString("terms"))
                .putString("privacy", jsonObject.optString("privacy"))
                .putString("adurl", jsonObject.optString("adurl"))
                .putString("adweburl", jsonObject.optString("adweburl"))
                .putString("adtitle", jsonObject.optString("adtitle"))
                .putString("addescription", jsonObject.optString("addescription"))
                .putString("officials", officialsJsonArray == null ? "" : officialsJsonArray.toString())
                .putString("qr", jsonObjectQr == null ? "" : jsonObjectQr.toString())
                .putString("update", jsonObjectUpdate == null ? "" : jsonObjectUpdate.toString())
                .commit();
    }

    public static String getConfig(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("configs", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }
}
