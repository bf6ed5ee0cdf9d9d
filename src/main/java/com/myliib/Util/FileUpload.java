package com.myliib.Util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUpload {
    public static final String TAG = "FileUpload";

    /**
     * Writes the bitmap as a full-quality JPEG to folder/name; a write error is only logged.
     */
    public static void SaveBitmapToFileCache(Bitmap bitmap, String folder, String name) {
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "bitmap save : " + e);
        }
    }
}
