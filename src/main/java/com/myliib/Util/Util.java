package com.myliib.Util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;

public class Util {
    public static final String TAG = "Util";

    /**
     * The folder on external storage where camera and gallery images are cached before upload;
     * it exists when this returns.
     */
    public static String GetCameraImageFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "CameraImage");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String GetDevicePhoneNumber(Context context) {
        return GetDevicePhoneNumber(context, false);
    }

    /**
     * The device's own number, "" when it has none. With isInternational false a leading +82
     * becomes the domestic 0 (+821012345678 gives 01012345678); with true it is kept as given.
     */
    public static String GetDevicePhoneNumber(Context context, boolean isInternational) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        if (number == null) {
            return "";
        }
        if (!isInternational && number.startsWith("+82")) {
            number = "0" + number.substring(3);
        }
        return number;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The Base64 SHA-1 hash of the app's signing key, as the KakaoTalk setup asks for it; null when
     * it can't be read.
     */
    public static String getDebugKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e(TAG, "key hash : " + e);
        }
        return null;
    }
}
