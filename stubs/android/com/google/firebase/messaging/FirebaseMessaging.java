// Stand-in for Firebase's FirebaseMessaging (FCM can't run here): the token is made once on the
// device, kept in the app's preferences, and handed on as a completed Task, as FCM hands its own.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private final SharedPreferences mPref;

    private FirebaseMessaging(Context context) {
        mPref = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        String token = mPref.getString("token", null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            mPref.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public void setAutoInitEnabled(boolean enable) {
        mPref.edit().putBoolean("auto_init", enable).apply();
    }
}
