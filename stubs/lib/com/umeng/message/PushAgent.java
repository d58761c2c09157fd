// Stand-in for Umeng push (com.umeng.message), whose vendor servers can't be had: there is no push channel to
// register with, so app start is recorded nowhere. Messages reach the app by starting its UmengMessageService.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void onAppStart() {
    }
}
