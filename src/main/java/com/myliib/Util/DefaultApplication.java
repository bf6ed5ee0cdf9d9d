package com.myliib.Util;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: Inst() is the running one. It keeps the session cookie that the last
 * finished page handed it.
 */
public class DefaultApplication extends Application {
    private static DefaultApplication mInstance = null;

    public String mSessionCookie = "";

    public static DefaultApplication Inst() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    // A new session: the cookie of the last one is dropped
    public void Initialize(Context context) {
        mSessionCookie = "";
    }

    public void insertSessionCookie(String cookie) {
        mSessionCookie = cookie;
    }
}
