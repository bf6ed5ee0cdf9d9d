// Stand-in for the TedPermission library (not on Maven Central): only the members the app calls.
// check() asks Android whether each listed permission is held; all held, onPermissionGranted();
// else it requests the missing ones from Android and reports them to onPermissionDenied().
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {
    private static final int REQUEST_CODE = 2000;

    private Context mContext;
    private PermissionListener mListener;
    private String[] mPermissions = new String[0];

    public TedPermission with(Context context) {
        mContext = context;
        return this;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    // The library shows this before asking; the stand-in asks at once.
    public TedPermission setRationaleMessage(String message) {
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            mListener.onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions((Activity) mContext, denied.toArray(new String[0]), REQUEST_CODE);
            mListener.onPermissionDenied(denied);
        }
    }
}
