/*
 * Tests MainActivity from launch to exit. The privacy consent dialog appears on first launch only
 * and stores isagree. With all permissions held, the WebView opens DFIRST_URL with the HybridApp
 * JavaScript interface, and the intro image ends after 1500 ms. A missing permission brings a
 * retry-or-exit dialog. Page loads drive the progress bar, and WebViewClient routes links. Page
 * alerts and confirms become dialogs. The back key and the exit menu ask before finishing and
 * clear cookies. A failed update check leaves the app running.
 */
package com.ralvivex.b2come;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.myliib.Util.CPreference;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends Host {
    /**
     * The Robolectric shadow gives the tests the WebViewClient, WebChromeClient and JavaScript
     * interfaces that the activity set on its WebView.
     */
    ShadowWebView engine() {
        return Shadow.extract(web());
    }

    @Test
    public void consentIsAskedOnFirstLaunchOnly() throws Exception {
        launch();
        assertTrue(seen().startsWith("dialog: 개인정보 취급방침 | 1. “예시 서비스”은"));
        // Agreeing stores "1" under isagree and only then loads the first page, so the second
        // launch below finds the flag and skips the dialog.
        tap(AGREE);
        assertEquals("1", new CPreference(app, "PrefAccount").getValue("isagree", ""));
        assertTrue(seen().contains("web: " + MainActivity.DFIRST_URL));
        close();
        launch();
        String later = seen();
        assertTrue(later.contains("web: " + MainActivity.DFIRST_URL));
        assertFalse(later.contains("dialog:"));
    }

    @Test
    public void allPermissionsHeldOpenTheWebViewAndEndTheIntroAfter1500ms() throws Exception {
        // isagree is preset so no consent dialog stands in the way. setup() runs create, start and
        // resume, but the main looper is not idled past them, so the intro timer is still pending.
        new CPreference(app, "PrefAccount").put("isagree", "1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(MainActivity.DFIRST_URL, web().getUrl());
        assertNotNull(engine().getJavascriptInterface("HybridApp"));
        View intro = activity.findViewById(R.id.imgIntro);
        // 1300 ms in, the intro is still shown. Another 200 ms, 1500 ms in total, hides it, so the
        // hide fires after 1300 ms and no later than 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(View.VISIBLE, intro.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, intro.getVisibility());
    }

    @Test
    public void aMissingPermissionIsAskedForAgainOrEndsTheApp() throws Exception {
        // CAMERA is denied before start, so the permission check reports it and the WebView is
        // never made.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        String denied = seen();
        // The toast lists the denied permissions in brackets after a newline.
        assertTrue(denied.contains("toast: Permission Denied\n[android.permission.CAMERA]"));
        assertTrue(denied.contains("B2come를 실행하기 위해서는 모든 권한 허용이 필요합니다"));
        assertNull(activity.mWebView);
        // With no WebView, the back key is still reported as handled instead of falling through to
        // the default back action.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Tapping 권한설정 runs the check again, and now that CAMERA is held, the first page loads.
        tap("권한설정");
        assertEquals(MainActivity.DFIRST_URL, web().getUrl());
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // CheckPermission is called directly to reach the denial dialog again, this time with
        // CALL_PHONE missing, and its 종료 button finishes the activity.
        activity.CheckPermission();
        tap("종료");
        assertTrue(activity.isFinishing());
        close();
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        tap("종료");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadingShowsProgressAndRoutesLinks() throws Exception {
        start();
        WebViewClient client = engine().getWebViewClient();
        View progress = activity.findViewById(R.id.webProgressBar);
        // mIntroCount is read first because each onPageFinished raises it by one.
        int intros = activity.mIntroCount;
        client.onPageStarted(web(), "https://web.example/a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web(), "https://web.example/a");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(intros + 1, activity.mIntroCount);
        out();
        install("com.kakao.talk", Intent.ACTION_MAIN);
        client.shouldOverrideUrlLoading(web(), "intent://send#Intent;scheme=kakaolink;package=com.kakao.talk;end");
        client.shouldOverrideUrlLoading(web(), "intent://pay#Intent;scheme=isp;package=kr.pay.app;end");
        client.shouldOverrideUrlLoading(web(), "market://details?id=kr.shop.app");
        client.shouldOverrideUrlLoading(web(), "https://web.example/next");
        assertEquals(Arrays.asList("web: https://web.example/next",
                "started: android.intent.action.VIEW kakaolink://send ",
                "started: android.intent.action.VIEW market://details?id=kr.pay.app ",
                "started: android.intent.action.VIEW market://details?id=kr.shop.app "), out());
        // The link names a component, yet the started intent has none and carries the browsable
        // category, so the page cannot aim the intent at a chosen component.
        client.shouldOverrideUrlLoading(web(), "intent://send#Intent;scheme=kakaolink;package=com.kakao.talk;component=com.kakao.talk/.Main;end");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertNull(link.getComponent());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void pageAlertAndConfirmShowDialogs() throws Exception {
        start();
        WebChromeClient chrome = engine().getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Each JsResult built with this receiver adds its result when the page is answered.
        JsResult.ResultReceiver page = result -> answers.add(result.getResult());
        chrome.onJsAlert(web(), "", "저장했습니다", new JsResult(page));
        assertTrue(seen().endsWith("dialog: 알림 | 저장했습니다"));
        // OK on the alert confirms it, giving the first true. 네 on the first confirm gives the
        // second.
        tap(activity.getString(android.R.string.ok));
        chrome.onJsConfirm(web(), "", "삭제할까요?", new JsResult(page));
        tap("네");
        JsResult no = new JsResult(page);
        chrome.onJsConfirm(web(), "", "삭제할까요?", no);
        // 아니오 cancels this result. That shows through the shadow's wasCancelled, and the answers
        // list holds only the two confirms.
        tap("아니오");
        assertEquals(Arrays.asList(true, true), answers);
        assertTrue(((ShadowJsResult) Shadow.extract(no)).wasCancelled());
    }

    @Test
    public void backKeyAndMenuAskBeforeExit() throws Exception {
        start();
        WebViewClient client = engine().getWebViewClient();
        client.shouldOverrideUrlLoading(web(), "https://web.example/childweb/main/list");
        // Leaving the WebView on DFIRST_URL makes back on the first page ask before exiting,
        // instead of going back in history.
        client.shouldOverrideUrlLoading(web(), MainActivity.DFIRST_URL);
        out();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(seen().endsWith("dialog: 종료 | 앱을 종료하시겠습니까?"));
        tap("취소");
        client.shouldOverrideUrlLoading(web(), "https://web.example/childweb/main/list");
        // On a child page, back returns to DFIRST_URL without any dialog or finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(MainActivity.DFIRST_URL, web().getUrl());
        assertFalse(activity.isFinishing());

        // The cookie is set first so the exit below can be seen to remove all cookies.
        CookieManager.getInstance().setCookie("http://cookie.example", "sid=1");
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(seen().endsWith("dialog: 종료 | 앱을 종료하시겠습니까?"));
        tap("종료");
        assertTrue(activity.isFinishing());
        assertNull(CookieManager.getInstance().getCookie("http://cookie.example"));
    }

    @Test
    public void theUpdateCheckFailsWithoutAStoreAndTheAppRunsOn() throws Exception {
        start();
        // Pausing and resuming runs the resume path again, where the update check is started.
        controller.pause().resume();
        Task<AppUpdateInfo> info = activity.appUpdateManager.getAppUpdateInfo();
        settle();
        // Without a store the update info task fails, and the next assertion shows the app still
        // serving page calls.
        assertFalse(info.isSuccessful());
        // A page call of type 11 shows its msg field as a toast.
        call(11, "[{\"msg\":\"계속\"}]");
        assertTrue(seen().contains("toast: 계속"));
    }
}
