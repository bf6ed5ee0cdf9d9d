/*
 * Tests page-driven photo upload. A page call of type 5 uses the camera and type 6 uses the
 * gallery. Each call starts the matching capture or pick activity and the crop action, posts the
 * image to the given upload URL, and answers the page with app_fileup_succ, which echoes the
 * request fields plus tel. A second call aimed at a failing URL must answer app_fileup_fail
 * instead.
 */
package com.ralvivex.b2come;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class UploadTest extends Host {
    /**
     * After the call, the pending activity-result type must be back at DAR_TYPE_NONE.
     */
    String upload(int type, String name, String url) throws Exception {
        out();
        call(type, "[{\"nSelectImg\":\"1\",\"mno\":\"7\",\"uploadFilePath\":\"/up/\",\"uploadFileName\":\"" + name + "\",\"uploadFullPathName\":\"" + url + "\"}]");
        assertEquals(CDataInfo.DAR_TYPE_NONE, CDataInfo.Inst().mActivityResultType);
        return seen();
    }

    String uploadsOrFails(int type, String request, String failingUrl) throws Exception {
        // Any old copy is deleted first, so the size check below proves this run stored the file.
        Path stored = server.uploads.resolve("p" + type + ".jpg");
        Files.deleteIfExists(stored);
        start();
        String done = upload(type, "p" + type + ".jpg", server.url() + "/upload.php");
        assertTrue(done, done.contains("started: " + request));
        assertTrue(done.contains("started: com.android.camera.action.CROP"));
        assertTrue(done.startsWith("web: javascript:app_fileup_succ([{\"nSelectImg\":\"1\",\"tel\":\"01012345678\",\"mno\":\"7\",\"uploadFileName\":\"p" + type + ".jpg\""));
        assertTrue(Files.size(stored) > 0);
        // For the gallery, the failing URL is the store path with id=none. The server matches that
        // path before the method, so the POST gets its 404 page for an unknown package.
        assertTrue(upload(type, "q.jpg", failingUrl).startsWith("web: javascript:app_fileup_fail([{\"nSelectImg\":\"1\""));
        return done;
    }

    @Test
    public void cameraUploadSucceedsOrFailsWhenTheServerIsUnreachable() throws Exception {
        String done = uploadsOrFails(5, "android.media.action.IMAGE_CAPTURE", "http://127.0.0.1:1/upload.php");
        // The regex pulls the DCIM/Camera/... path out of the content URI given as output to the
        // capture intent.
        String photo = done.replaceAll("(?s).*output=content://[^/]*/external/(DCIM/Camera/[^}]*)}.*", "$1");
        assertTrue(photo.startsWith("DCIM/Camera/JP"));
        assertFalse(Files.exists(STORAGE.resolve(photo)));
    }

    @Test
    public void galleryUploadSucceedsOrFailsWhenTheReplyIsNotOk() throws Exception {
        Path mine = Files.write(STORAGE.resolve("DCIM/mine.jpg"), new byte[] {1});
        // The picked URI's path is the absolute path of the one-byte file just written, and unlike
        // the camera photo it is expected to survive the upload.
        picked = Uri.parse("content://files.example" + mine);
        uploadsOrFails(6, "android.intent.action.PICK", server.url() + "/store/apps/details?id=none");
        assertTrue(Files.exists(mine));
    }
}
