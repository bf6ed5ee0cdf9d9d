package com.ralvivex.b2come;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class UploadTest extends Host {
    String upload(int type, String name, String url) throws Exception {
        out();
        call(type, "[{\"nSelectImg\":\"1\",\"mno\":\"7\",\"uploadFilePath\":\"/up/\",\"uploadFileName\":\"" + name + "\",\"uploadFullPathName\":\"" + url + "\"}]");
        assertEquals(CDataInfo.DAR_TYPE_NONE, CDataInfo.Inst().mActivityResultType);
        return seen();
    }

    void uploadsOrFails(int type, String request, String failingUrl) throws Exception {
        Path stored = server.uploads.resolve("p" + type + ".jpg");
        Files.deleteIfExists(stored);
        start();
        String done = upload(type, "p" + type + ".jpg", server.url() + "/upload.php");
        assertTrue(done, done.contains("started: " + request));
        assertTrue(done.contains("started: com.android.camera.action.CROP"));
        assertTrue(done.startsWith("web: javascript:app_fileup_succ([{\"nSelectImg\":\"1\",\"tel\":\"01012345678\",\"mno\":\"7\",\"uploadFileName\":\"p" + type + ".jpg\""));
        assertTrue(Files.size(stored) > 0);
        assertTrue(upload(type, "q.jpg", failingUrl).startsWith("web: javascript:app_fileup_fail([{\"nSelectImg\":\"1\""));
    }

    @Test
    public void cameraUploadSucceedsOrFailsWhenTheServerIsUnreachable() throws Exception {
        uploadsOrFails(5, "android.media.action.IMAGE_CAPTURE", "http://127.0.0.1:1/upload.php");
    }

    @Test
    public void galleryUploadSucceedsOrFailsWhenTheReplyIsNotOk() throws Exception {
        uploadsOrFails(6, "android.intent.action.PICK", server.url() + "/store/apps/details?id=none");
    }
}
