/*
 * Holds the API base address, the shared secret that httpPost adds to form requests, and format
 * templates for SMS and circle-list GET URLs.
 */
package com.jallaria.quan.android.network;

public class ApiUrls {
    public static final String BASE_URL = "http://api.sample-app.example";

    public static final String SECRET = "YOUR_SECRET";
    public static final String SMS_URL = BASE_URL + "/?service=App.User.Sms&secret=" + SECRET + "&phone=%s";
    public static final String CIRCLE_LIST_URL = BASE_URL + "/?service=App.Circle.GetList&secret=" + SECRET + "&page=%d&perpage=%d";
}
