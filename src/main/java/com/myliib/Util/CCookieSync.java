package com.myliib.Util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Keeps the web view's cookies in step with storage: while syncing (from CreateInstance, and from
 * StartSync on resume) each Sync writes the cookie store out; StopSync writes it once more on pause
 * and stops. Before CreateInstance nothing is synced.
 */
public class CCookieSync {
    private static boolean mIsCreated = false;
    private static boolean mIsSyncing = false;

    public static void CreateInstance(Context context, WebView webView) {
        mIsCreated = true;
        StartSync();
    }

    public static void StartSync() {
        mIsSyncing = mIsCreated;
    }

    public static void StopSync() {
        Sync();
        mIsSyncing = false;
    }

    public static void Sync() {
        if (mIsSyncing) {
            CookieManager.getInstance().flush();
        }
    }
}
