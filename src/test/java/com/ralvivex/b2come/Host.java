/*
 * Builds a Robolectric device around MainActivity and gives tests a small vocabulary for acting on
 * it. Before each test, device() resets static state, grants every requested permission, and sets
 * the number, location, camera and storage. It also routes every AsyncTask through a counted
 * single-thread executor. launch, start, call and tap act as the launcher, the user or the page
 * would, and each ends in settle(). push is the only action that does not. settle() alternates
 * between the main looper, waiting background tasks, page-load reports and answers to
 * activity-result requests until three quiet rounds pass. out() and seen() then list only what
 * changed since their last call.
 */
package com.ralvivex.b2come;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.myliib.Util.CVersionCheck;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The host's part under Robolectric, for the start example AppRun and the tests: the device (its
 * permissions granted by the user, phone number, location, address, camera, crop and gallery apps),
 * the WebView engine, the page's calls through HybridApp, and the stand-in server for the outside
 * addresses. Device values come from the system properties device.tel, device.location (LAT,LNG)
 * and device.address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.WebEngine.class, Host.DeviceGeocoder.class})
public abstract class Host {
    // The label of the consent dialog's agree button, matched exactly by tap.
    public static final String AGREE = "내용을 확인 했으며 동의합니다.";
    // Both external storage and its public folders resolve here, under the build folder.
    static final Path STORAGE = Paths.get("target", "device-storage").toAbsolutePath();
    // Tasks handed to BACKGROUND and not yet finished. settle keeps looping while this is above
    // zero.
    static final AtomicInteger pending = new AtomicInteger();
    /** The app's background tasks, one at a time as AsyncTask runs them, counted until done. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    // The count rises before the task is queued and falls in finally. A task that throws therefore
    // still lets settle reach quiet.
    static final Executor BACKGROUND = task -> {
        pending.incrementAndGet();
        WORKER.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    };
    // Static, so one server serves every test in the JVM. AppRun stops it and sets it to null, and
    // the next device() then starts a new one.
    static StandInServer server;

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    // How far out() has already reported into the loaded URLs, the shown toasts and the shown
    // dialogs.
    int webSeen, toastSeen, dialogSeen;
    /** The picture the gallery answers. */
    Uri picked = Uri.parse("content://media/external/images/media/1");
    /** Each notification printed, kept as posted: one that replaces another under its id is a new one. */
    final Set<Notification> notificationsSeen = new HashSet<>();

    /** The WebView engine: a page load goes into the history and is reported to the client later. */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        /**
         * Every URL given to loadUrl, javascript: answers included, in call order. device() clears
         * it before each test.
         */
        static final List<String> loaded = new ArrayList<>();
        /**
         * How many entries of loaded reportPages has already stepped past.
         */
        static int reported;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // javascript: URLs are only recorded. They are the app's answers to the page, so they
            // stay out of the history and get no page callbacks.
            loaded.add(url);
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url);
                // Real pages enter the back history, so the WebView's history holds them as on a
                // device.
                pushEntryToHistory(url);
            }
        }
    }

    /** The device's geocoder: the address line of system property device.address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Any coordinates give the same single address, and maxResults is not used.
            Address address = new Address(Locale.KOREA);
            address.setAddressLine(0, System.getProperty("device.address", "서울특별시 강남구 역삼동 825"));
            return Collections.singletonList(address);
        }
    }

    @Before
    public void device() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port.
            server = new StandInServer(0, Paths.get("target", "stand-in-uploads"));
        }
        // Both outside addresses the app reads, the places host and the store page, are pointed at
        // the server before the app starts.
        CConfig.DPLACES_HOST = server.url();
        CVersionCheck.STORE_URL = server.url() + "/store/apps/details?id=";
        // Shared app data and the engine's record from an earlier test are dropped, so each test
        // starts clean.
        CDataInfo.releaseInstance();
        WebEngine.loaded.clear();
        WebEngine.reported = 0;

        app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted, as if the user allowed each prompt.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // The default +821012345678 is reported by the app as 01012345678.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(System.getProperty("device.tel", "+821012345678"));
        // device.location is "LAT,LNG", e.g. 37.4979,127.0276. Both GPS and network providers get
        // the same fix, so either lookup gives it.
        String[] at = System.getProperty("device.location", "37.4979,127.0276").split(",");
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(at[0]));
            location.setLongitude(Double.parseDouble(at[1]));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
        }
        // Gives ACTION_IMAGE_CAPTURE an installed activity to resolve to.
        install("com.android.camera", MediaStore.ACTION_IMAGE_CAPTURE);
        // one storage whose public folders lie in it, as on a device
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        // DCIM exists from the start, as on a device.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // Every AsyncTask, the store version check among them, now runs on WORKER and is counted
        // in pending.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
    }

    @After
    public void close() {
        // Skipped when nothing was launched or the activity is already destroyed, as after
        // BridgeTest's own close() before relaunching.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Installs an app whose main activity answers the action (MAIN makes it a launcher). */
    void install(String pkg, String action) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The installed app has exactly one activity, named <pkg>.Main.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        // MAIN gets CATEGORY_LAUNCHER, so getLaunchIntentForPackage finds the package, which
        // CKakaoLink checks. Other actions get CATEGORY_DEFAULT, which implicit startActivity
        // needs to match.
        filter.addCategory(action.equals(Intent.ACTION_MAIN) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Starts the app as the launcher does, from the manifest's launcher entry. */
    void launch() throws Exception {
        // The app's own manifest decides which activity and intent the launch uses.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    void launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and becoming
        // visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /** A first start with the consent agreed to. */
    void start() throws Exception {
        launch();
        tap(AGREE);
    }

    WebView web() {
        return activity.findViewById(R.id.mainWebView);
    }

    /** The page calls HybridApp.ExcuteAppData(type, data). */
    void call(int type, String data) throws Exception {
        // The object the app registered as HybridApp. Calling it on the test thread stands in for
        // the page's JavaScript call.
        Object bridge = ((ShadowWebView) Shadow.extract(web())).getJavascriptInterface("HybridApp");
        ((CSimpleWebView.AndroidBridge) bridge).ExcuteAppData(type, data);
        settle();
    }

    /** The user taps the button with this label on the latest dialog. */
    void tap(String label) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // -3, -2 and -1 are BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE. getButton is
        // looked up by reflection so platform and support AlertDialogs both work.
        for (int which = -3; which < 0; which++) {
            Button button = (Button) dialog.getClass().getMethod("getButton", int.class).invoke(dialog, which);
            if (button != null && button.getText().toString().equals(label)) {
                button.performClick();
                settle();
                return;
            }
        }
        // Fails the test when no button of the latest dialog has this exact label.
        throw new AssertionError("no button " + label);
    }

    /** A push reaches the app's messaging service, as the messaging stand-in delivers it. */
    void push(String title, String body) {
        // A fresh service is built and started for each push. Nothing is settled, so the caller
        // reads the notification right away, as AppRun does.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("title", title).putExtra("body", body);
        Robolectric.buildService(CMyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper and the background tasks, as the engine and the device answer, until all is done. */
    void settle() throws Exception {
        // After 20 seconds settle returns in whatever state was reached, without failing.
        long end = System.currentTimeMillis() + 20000;
        // Three quiet rounds in a row are needed, because a looper run can queue background work
        // whose result posts back to the looper later.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            boolean busy = pending.get() > 0;
            // A single | so both run every round, even when the first already acted.
            boolean acted = reportPages() | answerRequests();
            if (busy) {
                // Yields to the worker thread instead of spinning while tasks are pending.
                Thread.sleep(10);
            }
            // Any pending task or any action resets the quiet count to zero.
            quiet = busy || acted ? 0 : quiet + 1;
        }
    }

    private boolean reportPages() {
        boolean acted = false;
        // Before the first launch there is no activity, so there is no engine to report to.
        ShadowWebView engine = activity == null ? null : Shadow.extract(web());
        // Pages loaded before a WebViewClient is set wait in loaded until one is, because reported
        // only advances while a client exists.
        for (; engine != null && engine.getWebViewClient() != null && WebEngine.reported < WebEngine.loaded.size(); WebEngine.reported++) {
            String url = WebEngine.loaded.get(WebEngine.reported);
            if (!url.startsWith("javascript:")) {
                // Started and finished are reported back to back for each page, with no favicon.
                engine.getWebViewClient().onPageStarted(web(), url, null);
                engine.getWebViewClient().onPageFinished(web(), url);
                acted = true;
            }
        }
        return acted;
    }

    /** The camera writes an image to its EXTRA_OUTPUT, the crop answers a 90x90 bitmap, the gallery an image's Uri. */
    private boolean answerRequests() throws IOException {
        // Only one request is answered per round, and settle loops for any others.
        ShadowActivity.IntentForResult request = activity == null ? null : shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        Intent result = new Intent();
        // One 90x90 solid-colour bitmap serves as both the camera shot and the crop result.
        Bitmap image = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 90, 168));
        String action = String.valueOf(request.intent.getAction());
        if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            // The camera answers by writing a JPEG to the Uri in EXTRA_OUTPUT, with an empty
            // result intent.
            try (OutputStream out = app.getContentResolver().openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else if (action.equals("com.android.camera.action.CROP")) {
            result.putExtra("data", image);
        } else if (action.equals(Intent.ACTION_PICK)) {
            result.setData(picked);
        } else {
            // A request for any other action gets no result but still counts as activity, so
            // settle keeps going.
            return true;
        }
        // Every answered request returns RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return true;
    }

    /** What the app did since the last call, one line each. */
    List<String> out() {
        List<String> lines = new ArrayList<>();
        for (; webSeen < WebEngine.loaded.size(); webSeen++) {
            lines.add("web: " + WebEngine.loaded.get(webSeen));
        }
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An explicit intent with no action prints its target class instead.
            String opens = i.getAction() == null && i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            // Each intent is put in front of those read before it, reversing the order in which
            // getNextStartedActivity yields them.
            started.add(0, "started: " + opens + " " + i.getData() + " " + (i.getExtras() == null ? "" : i.getExtras().toString()));
        }
        lines.addAll(started);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastSeen < toasts.size(); toastSeen++) {
            // The toast's text is read from its shadow's field text.
            lines.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastSeen)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogSeen < dialogs.size(); dialogSeen++) {
            Dialog d = dialogs.get(dialogSeen);
            // Platform AlertDialogs give title and message through their shadow. Other dialogs are
            // read from their title and message views.
            lines.add(d instanceof android.app.AlertDialog
                    ? "dialog: " + ((ShadowAlertDialog) Shadow.extract(d)).getTitle() + " | " + ((ShadowAlertDialog) Shadow.extract(d)).getMessage()
                    : "dialog: " + text(d, android.support.v7.appcompat.R.id.alertTitle) + " | " + text(d, android.R.id.message));
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // add returns false for a notification already printed, so each one is listed once,
            // though every active one is returned each time.
            if (notificationsSeen.add(n)) {
                lines.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return lines;
    }

    /** out() as one text, the \\uXXXX escapes of the javascript: answers decoded. */
    String seen() {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(String.join("\n", out()));
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a decoded $ or \ from being read as group syntax.
            m.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(text).toString();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A missing or non-text view gives "", so one absent field does not break the dialog's
        // line.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
