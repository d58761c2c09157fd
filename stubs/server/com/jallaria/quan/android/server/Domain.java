// Part of the stand-in for the app's backend (see ApiServer), which can't be had.
package com.jallaria.quan.android.server;

import java.util.Map;

/**
 * A group of services kept in one file; {@link ApiServer#DOMAINS} lists them.
 */
public interface Domain {
    void register(Map<String, Service> services);
}
