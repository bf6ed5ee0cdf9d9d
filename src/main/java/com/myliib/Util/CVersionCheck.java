package com.myliib.Util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the installed version with the one the store's listing page shows: DoCheck reads both,
 * the store off the UI thread, and posts a CEventVersion. When the store can't be read its version
 * is "" and the event is still posted.
 */
public class CVersionCheck {
    public static final String TAG = "VersionCheck";

    // The store's listing page of a package, its id appended
    public static String STORE_URL = "https://play.google.com/store/apps/details?id=";

    private static final Pattern STORE_VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<]*?)\\s*<");

    public static class CEventVersion {
        public String sCurVersion;
        public String sStoreVersion;

        public CEventVersion(String curVersion, String storeVersion) {
            sCurVersion = curVersion;
            sStoreVersion = storeVersion;
        }
    }

    public void DoCheck(Context context) {
        String packageName = context.getPackageName();
        String curVersion = "";
        try {
            curVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        final String current = curVersion;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... id) {
                return ReadStoreVersion(id[0]);
            }

            @Override
            protected void onPostExecute(String storeVersion) {
                EventBus.getDefault().post(new CEventVersion(current, storeVersion));
            }
        }.execute(packageName);
    }

    public static String ReadStoreVersion(String packageName) {
        try (InputStream in = new URL(STORE_URL + packageName).openStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, read);
            }
            Matcher m = STORE_VERSION.matcher(page.toString("UTF-8"));
            if (m.find()) {
                return m.group(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "store version : " + e);
        }
        return "";
    }
}
