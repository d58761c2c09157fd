// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

/**
 * One backend service (the value of the request's "service" field). Returns the envelope's
 * "data" (a JSONObject, a JSONArray or null); throws {@link Refusal} for a ret other than 200.
 */
public interface Service {
    Object handle(Req req) throws Exception;
}
