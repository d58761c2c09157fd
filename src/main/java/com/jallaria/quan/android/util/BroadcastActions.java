/*
 * Action strings for broadcast intents, each formed by appending a dot-separated suffix to one
 * shared prefix so that all of them sit in a single namespace.
 */
package com.jallaria.quan.android.util;

public class BroadcastActions {
    public static final String actionPrefix = "com.jallaria.quan.android";

    public static final String profileChangeAction = actionPrefix + ".profile_change";

    public static final String loginAction = actionPrefix + ".uer_login";

    public static final String logoutAction = actionPrefix + ".user_logout";

    public static final String publishSuccessAction = actionPrefix + ".publish_succ";

    public static final String followChangeAction = actionPrefix + ".follow_change";
}
