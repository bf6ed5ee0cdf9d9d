package com.myliib.Util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Named timings for the log: Start and Start2 begin one, End2 logs how long it has run. Meant for
 * the UI thread.
 */
public class CActionTimeCheck {
    public static final String TAG = "ActionTimeCheck";
    private static final HashMap<String, Long> mStartTimes = new HashMap<>();

    public static void Start(String name) {
        Log.d(TAG, name + " start");
        Start2(name);
    }

    public static void Start2(String name) {
        mStartTimes.put(name, SystemClock.elapsedRealtime());
    }

    public static void End2(String name) {
        Long start = mStartTimes.remove(name);
        if (start != null) {
            Log.d(TAG, name + " : " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
