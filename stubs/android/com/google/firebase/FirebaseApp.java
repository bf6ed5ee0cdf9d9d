// Stand-in for Firebase's FirebaseApp: push needs Google Play services and FCM, which can't run
// here. It only keeps the application context for FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        sDefault = new FirebaseApp(context.getApplicationContext());
        return sDefault;
    }

    public static FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
