/*
 * Hosts a web view app and carries out native actions on behalf of its page. On startup it shows a
 * consent dialog until the "isagree" preference is stored, then requests runtime permissions
 * through TedPermission. The first grant initializes the application, creates the web view and
 * starts Firebase. CEventWeb events, typed by CSimpleWebView constants and received over EventBus
 * between onStart and onStop, go to handlers that parse JSON array payloads, make calls, SMS,
 * camera, gallery, GPS or link requests, and reply with JSON arrays through CallJavaScriptAction.
 * Shared state lives in the CDataInfo.Inst() singleton, and a Play Core AppUpdateManager made in
 * onCreate resumes or retries immediate updates.
 */
package com.ralvivex.b2come;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvivex.b2come.Event.CEventRegionName;
import com.ralvivex.b2come.Event.CEventToken;
import com.ralvivex.b2come.Event.CEventWeb;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.myliib.Util.CActionTimeCheck;
import com.myliib.Util.CCookieSync;
import com.myliib.Util.CPreference;
import com.myliib.Util.CVersionCheck;
import com.myliib.Util.CookieUtil;
import com.myliib.Util.DefaultApplication;
import com.myliib.Util.Util;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * onKeyDown compares the current page URL with this and DFIRST_CHECK_URL2. On a match, the
     * back key opens the exit dialog instead of going back. Both constants hold the same value, so
     * either comparison alone gives the same result.
     */
    public static final String DFIRST_CHECK_URL = "https://web.example/childweb/main/";
    public static final String DFIRST_CHECK_URL2 = "https://web.example/childweb/main/";
    /**
     * This is the page CreateWebview loads into the web view.
     */
    public static final String DFIRST_URL = "https://web.example/childweb/main/";
    /**
     * This is passed as the last argument to CKakaoLink.DoKakaoLink in OnWebEvent_Kakao.
     */
    public static final String DKAKAO_FOLDER = "ralvivex_new";
    static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    public static final String TAG = "Android_Main";

    /**
     * This stays null until CreateWebview runs from the first permission grant. onKeyDown checks
     * for null, but the event handlers call it directly.
     */
    public CSimpleWebView           mWebView;
    /**
     * SetLocationGPS fills this object in place. The CEventRegionName handler reads its latitude,
     * longitude and address.
     */
    public MyGPSInfo.SDPoint        mGpsInfo = new MyGPSInfo.SDPoint();
    public boolean                  mIsFirstAutoLogin = false;
    /**
     * onCreate sets this to the activity being created, so it points at the newest instance.
     */
    public static MainActivity Inst = null;
    /**
     * This makes the grant callback initialize only once. It is set false on the first grant, so
     * later grants, such as one after the denied dialog re-requests permissions, do nothing.
     */
    public  boolean               mIsFirstInitialize = true;
    /**
     * This is created lazily in StartCameraGalleryAction and reused after that. onActivityResult
     * calls it when the result type is gallery.
     */
    public  CGalleryAction       mGallaery = null;
    /**
     * This is created lazily in StartCameraAction and reused after that. onActivityResult calls it
     * when the result type is camera.
     */
    public  CCameraAction         mCamera = null;
    /**
     * Initialize creates this, so OnWebEvent_VersionInfo works only after the first permission
     * grant.
     */
    public  CVersionCheck             mVersionCheck = null;

    public boolean          mIsIntroEnd = false;
    /**
     * This counts calls to Initialize_IntroEnd, and the check happens before the increment. Calls
     * one and two see 0 and 1 and leave the intro image showing; call three sees 2 and hides it.
     */
    public int              mIntroCount = 0;
    /**
     * This request code is passed to startUpdateFlowForResult. onActivityResult matches it to
     * recognise the update flow's result.
     */
    public int              RC_APP_UPDATE = 356;


    PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // The order matters here. CreateWebview runs before Initialize, so mWebView is already
            // set when Firebase setup starts; the CEventToken handler below calls into mWebView.
            // Initialize_IntroEnd2 only schedules the intro image to be hidden 1.5 seconds later.
            if( mIsFirstInitialize == true )
            {
                mIsFirstInitialize = false;

                DefaultApplication.Inst().Initialize(MainActivity.this);
                Initialize_IntroEnd2();
                CreateWebview();

                Initialize();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // The toast lists the denied permission names. The dialog that follows either re-runs
            // the full permission request or closes every activity in the task.
            Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();

            String appName = getString(R.string.app_name);
            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
            ad.setMessage(appName + "를 실행하기 위해서는 모든 권한 허용이 필요합니다");
            ad.setPositiveButton("권한설정", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckPermission();
                }
            }).setNegativeButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.finishAffinity(MainActivity.this);
                }
            });
            ad.show();
        }
    };

    /**
     * This wraps the layout's WebView in CSimpleWebView and loads DFIRST_URL. It binds cookie
     * syncing to the same view and attaches the progress bar. It relies on setContentView having
     * already run in onCreate.
     */
    protected void CreateWebview()
    {
        mWebView = new CSimpleWebView(this);
        WebView web = findViewById(R.id.mainWebView);
        mWebView.CreateWebView(web, DFIRST_URL);

        // onResume starts this synchronization and onPause stops it.
        CCookieSync.CreateInstance(this, web );

        ProgressBar progress_show = findViewById(R.id.webProgressBar);
        mWebView.InitProgressBar(progress_show);
    }

    protected void CheckAppUpdate()
    {
        // This only creates the manager. onResume and onActivityResult query it, so it must exist
        // before the first onResume, which is why onCreate calls this method on both of its
        // branches.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
    }


    AppUpdateManager appUpdateManager;

    /**
     * This launches Play Core's blocking full-screen update flow. Its outcome returns to
     * onActivityResult under RC_APP_UPDATE. Any exception is printed and the app keeps running.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    RC_APP_UPDATE
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CActionTimeCheck.Start("Main Create");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Session cookies are cleared on every create, before the page is loaded.
        CookieUtil.getCookieUtil(MainActivity.this).clearSessions();

        Inst = this;
        CPreference pref = new CPreference(this, "PrefAccount");
        String is_agree = pref.getValue("isagree", "");
        // An empty value, which is the default, means consent was never recorded. The dialog's
        // accept button writes "1" and then runs the same startup steps as the else branch.
        if (is_agree == "") {
            showAgreeDlg();
        } else {
            CheckPermission();
            Initialize_IntroStart();

            // This is set after CheckPermission has been called. The grant callback then finds it
            // true and runs the one-time initialization.
            mIsFirstInitialize = true;


            // This only logs when the launching intent came from a notification.
            CheckNotificationCall();

            // This cookie is read for logging only.
            String cookie = CookieManager.getInstance().getCookie("http://cookie.example");
            Log.e("cookie1",cookie != null? cookie : "null");


        }

        CheckAppUpdate();
    }

    /**
     * The dialog shows the privacy policy and cannot be dismissed without a choice. Accepting
     * stores consent and starts the same startup sequence as onCreate. Declining closes the task's
     * activities and then ends the process.
     */
    private void showAgreeDlg() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("개인정보 취급방침");
        builder.setMessage("1. “예시 서비스”은 안드로이드 앱 이용자의 개인정보를 매우 중요하게 생각하며 각별히 주의를 기울여 처리하고 있습니다.\n" +
                "다음과 같은 목적외에는 사용하지 않습니다.\n" +
                "– android.permission.READ_PHONE_STATE : 구글 라이선스가 정상적으로 발급된 앱인지 여부 그 외의 어떠한 자료도 수집 및 처리하지 않습니다.\n" +
                "\n" +
                "2. 정보 주체의 권리, 의무 및 그 행사방법 이용자는 개인정보 주체로서 다음과 같은 권리를 행사할 수 있습니다.\n" +
                "\n" +
                "① 정보주체는 “예시 서비스”에 대해 언제든지 다음 각 호의 개인정보 보호 관련 권리를 행사할 수 있습니다.\n" +
                "1) 개인정보 열람요구\n" +
                "2) 오류 등이 있을 경우 정정 요구\n" +
                "3) 삭제요구\n" +
                "4) 처리정지 요구\n" +
                "* “예시 서비스”은 앱 사용자의 사용정보를 수집 및 보유하지 않습니다.\n" +
                "\n" +
                "3. 처리하는 개인정보의 항목 작성\n" +
                "① “예시 서비스”은 다음의 개인정보 항목을 처리하고 있습니다.\n" +
                "1) < 라이선스가 정상적으로 발급된 폰에서 구동되는지 여부 >\n" +
                "– 필수항목 android.permission.READ_PHONE_STATE\n" +
                "단순히, 앱의 기능중 라이선스가 정상적으로 발급된 폰에서 구동되는지 여부 그 외의 어떠한 자료도 수집 및 처리하지 않습니다.\n" +
                "2) < 인증을 위한 단말기 전화번호 수집 >\n" +
                "- 필수항목 : 휴대전화번호\n" +
                "- 로그인 인증 체크 (READ_PHONE_STATE)를 위한 목적으로 회원제 서비스 이용에 따른 본인확인 , 개인 식별 , 불량회원의 부정 이용 방지와 비인가 사용 방지 , 가입 의사 확인 , 고지사항 전달 사용되며 그 외의 목적에는 사용되진 않습니다. \n" +
                "\n" +
                "4. 개인정보의 파기\n" +
                "“예시 서비스”(는) 원칙적으로 개인정보 처리목적이 달성된 경우에는 지체없이 해당 개인정보를 파기합니다. 파기의 절차, 기한 및 방법은 다음과 같습니다.\n" +
                "– 라이선스가 정상적으로 발급된 폰에서 구동되는지 여부만 따집니다.\n" +
                "- 로그인 인증 체크 (READ_PHONE_STATE)를 위한 목적으로 회원제 서비스 이용에 따른 본인확인 , 개인 식별 , 불량회원의 부정 이용 방지와 비인가 사용 방지 , 가입 의사 확인 , 고지사항 전달 사용됩니다.\n" +
                "– 위의 목적외에는 어떤 목적으로도 자료를 수집, 처리하지 않습니다.\n" +
                "– 앱 삭제시 더 이상 위 권한을 사용하지 않습니다.\n" +
                "\n" +
                "5. 개인정보의 안정성 확보 조치 “예시 서비스”은 개인정보보호법 제29에 따라 다음과 같이 안정성 확보에 필요한 기술적/관리적 및 물리적 조치를 하고 있습니다.\n" +
                "① 내부관리계획의 수립 및 시행\n" +
                "– 개인정보의 안전한 처리를 위하여 내부관리계획을 수립하고 시행하고 있습니다.\n" +
                "② 개인정보에 대한 접근 제한\n" +
                "– 개인정보를 처리하는 데이터베이스시스템에 대한 접근권한의 부여,변경,말소를 통하여 개인정보에 대한 접근통제를 위하여 필요한 조치를 하고 있으며 침입차단시스템을 이용하여 외부로부터의 무단 접근을 통제하고 있습니다.\n" +
                "③ 비인가자에 대한 출입 통제\n" +
                "– 출입통제 절차를 수립 및 운영하고 있습니다.\n" +
                "\n" +
                "6. 개인정보 보호책임자 작성\n" +
                "① “예시 서비스”은 개인정보 처리에 관한 업무를 총괄해서 책임지고, 개인정보 처리와 관련한 정보주체의 불만처리 및 피해구제 등을 위하여 아래와 같이 개인정보 보호책임자를 지정하고 있습니다.\n" +
                "▶ 개인정보 보호책임자 및 담당부서\n" +
                "성명 : “예시 서비스”\n" +
                "직책 : 대표\n" +
                "연락처 : 010-0000-0000\n" +
                "\n" +
                "② 정보주체께서는 “예시 서비스”의 서비스을 이용하시면서 발생한 모든 개인정보 보호 관련 문의, 불만처리, 피해구제 등에 관한 사항을 개인정보 보호책임자 및 담당부서로 문의하실 수 있습니다. “예시 서비스”은(는) 정보주체의 문의에 대해 지체없이 답변 및 처리해드릴 것입니다.\n" +
                "\n" +
                "7. 개인정보 처리방침 변경\n" +
                "① 이 개인정보 처리 방침은 시행일로부터 적용되며, 법령 및 방침에 따른 변경내용의 추가, 삭제 및 정정이 있는 경우에는 변경사항의 시행 7일 전부터 공지사항을 통하여 고지할 것입니다.\n" +
                "이 개인정보 처리방침은 2019년 01월 01일 부터 적용됩니다.");
        builder.setIcon(android.R.drawable.ic_lock_lock);

        // Making it non-cancelable means back or an outside tap cannot skip the choice, so startup
        // never proceeds without a recorded answer.
        builder.setCancelable(false);
        builder.setPositiveButton("내용을 확인 했으며 동의합니다.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This uses the same "PrefAccount" file and "isagree" key that onCreate
                        // and Initialize_IntroEnd read, so the dialog is not shown on the next
                        // launch.
                        CPreference pref = new CPreference(MainActivity.super.getBaseContext(), "PrefAccount");
                        pref.put("isagree", "1");
                        CheckPermission();
                        Initialize_IntroStart();

                        mIsFirstInitialize = true;


                        CheckNotificationCall();


                        String cookie = CookieManager.getInstance().getCookie("http://cookie.example");
                        Log.e("cookie1",cookie != null? cookie : "null");

                    }
                });
        builder.setNeutralButton("동의안함",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.super.finishAffinity();
                        // finishAffinity only finishes activities. System.exit also ends the
                        // process.
                        System.exit(0);
                    }
                });
        builder.create().show();
    }

    /**
     * This checks the launching intent's "isnotistart" extra, defaulting to false. A true value is
     * only logged and does not change the flow.
     */
    public void CheckNotificationCall()
    {
        if( getIntent() != null )
        {
            if( getIntent().getBooleanExtra("isnotistart", false ) == true )
            {
                Log.d("Android_Main", "푸쉬를 클릭해서 들어왔습니다..( notification ).!!");
            }
        }
    }

    @Override
    protected void onResume() {
        // This pairs with StopSync in onPause, so cookies are synchronized only while the activity
        // is in the foreground.
        CCookieSync.StartSync();

        // Resume an immediate update that was already started
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // Only an immediate update that is already under way is resumed here. A plain
            // UPDATE_AVAILABLE is ignored on resume.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            RC_APP_UPDATE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        super.onResume();
    }

    public ImageView mImgIntro;
    /**
     * This makes the intro image visible on both startup paths. It is hidden later by
     * Initialize_IntroEnd2 or Initialize_IntroEnd.
     */
    public void Initialize_IntroStart()
    {
        mImgIntro = findViewById(R.id.imgIntro);
        mImgIntro.setVisibility(View.VISIBLE);
    }
    /**
     * This hides the intro image only from its third call onward, as traced at mIntroCount. It
     * also reopens the consent dialog if consent is still not stored.
     */
    public void Initialize_IntroEnd()
    {
        if( mIntroCount > 1 ) {
            if (mImgIntro != null) {
                mImgIntro.setVisibility(View.GONE);
            }
        }
        mIntroCount++;

        CPreference pref = new CPreference(this, "PrefAccount");
        String is_agree = pref.getValue("isagree", "");
        if (is_agree == "") {
            showAgreeDlg();
        }
    }
    public void Initialize_IntroEnd2()
    {
        // The Handler is bound to the calling thread's looper, which is the main thread here, so
        // the view change runs on the UI thread. The null check covers the case where
        // Initialize_IntroStart never ran.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mImgIntro != null) {
                    mImgIntro.setVisibility(View.GONE);
                }
            }
        }, 1500);
    }

    /**
     * The order is as follows. Preferences load into CDataInfo first, so mIniSave is ready for the
     * handlers. FirebaseApp is initialized before the token request and the service start that use
     * it. Then the version checker is created.
     */
    public void Initialize()
    {
        InitSharedPreference();

        FirebaseApp.initializeApp(this);


        CMyFirebaseMessagingService.GetFirebaseToken();

        StartFireBaseService();

        // The return value is discarded, so this call only obtains the CookieManager singleton.
        CookieManager.getInstance();


        mVersionCheck = new CVersionCheck();

        Initialize_Test();
    }
    public void Initialize_Test()
    {
        // This logs the signing key hash and has no other effect.
        Log.e("KeyHash", " Key Hash = " + Util.getDebugKeyHash(this));
    }
    public void InitSharedPreference()
    {
        CDataInfo.Inst().InitSharedPreference(this);
    }

    /**
     * All six permissions are requested in one check, and the result goes to mPermissionListener.
     * Each call builds a new TedPermission, so the denied dialog can ask again.
     */
    public void CheckPermission()
    {
        TedPermission permission = new TedPermission();
        permission.with(this).setPermissionListener(mPermissionListener).
                setRationaleMessage("배달 및 콜 택시를 이용하기 위해 전화번호에 접근이 필요하고, 위치정보를 사용합니다.")
                .setPermissions(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE)
                .check();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the @Subscribe methods run only while
        // the activity is started. Events posted while it is stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which the web view calls need. The
     * current and store versions go to the page as [{"infoVersion":...,"storeVersion":...}].
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CVersionCheck.CEventVersion event){
        String messageJson = MakeToJson_Virsion(event.sCurVersion, event.sStoreVersion);

        mWebView.CallGlobalJavaScriptAction(CSimpleWebView.DActType_VersionInfo, messageJson);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CEventRegionName mEventRegionName){
        // The region names are combined with the coordinates and address already stored in
        // mGpsInfo by SetLocationGPS. If no GPS request ran first, those fields keep whatever
        // values a new SDPoint starts with.
        String messageJson = MakeToJson_GPS(mGpsInfo.latitude, mGpsInfo.longitude, mGpsInfo.address, mEventRegionName.mNames);
        mWebView.CallJavaScriptAction(CSimpleWebView.DActType_GPS, messageJson);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CEventToken mMessage){
        // The token is always stored, even when it is not sent to the page.
        CDataInfo.Inst().mFirebaseToken = mMessage.mToken;
        Log.e("Android_Main", String.valueOf(mMessage.mToken));

        // The token is sent only while the saved flag says it has not been sent yet. Setting and
        // saving mIsTokenSend stops later token events from resending it. This path sends the raw
        // token string, while OnWebEvent_FBToken sends a JSON array.
        if( !CDataInfo.Inst().IsSendFireBaseToken() ) {
            mWebView.CallJavaScriptAction(CSimpleWebView.DActType_FBToken, CDataInfo.Inst().mFirebaseToken);
            CDataInfo.Inst().mIniSave.mIsTokenSend = true;
            CDataInfo.Inst().mIniSave.SavePreference(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CEventWeb mEvent){
        // Each type code maps to exactly one handler. A code with no case is ignored because there
        // is no default branch.
        switch (mEvent.mType)
        {
            case CSimpleWebView.DActType_Login:
                OnWebEvent_Login(mEvent);
                break;
            case CSimpleWebView.DActType_GPS:
                OnWebEvent_GPS();
                break;
            case CSimpleWebView.DActType_FBToken:
                OnWebEvent_FBToken();
                break;
            case CSimpleWebView.DActType_Camera:
                OnWeEvent_Camera(mEvent);
                break;
            case CSimpleWebView.DActType_Gallery:
                OnWeEvent_Gallery(mEvent );
                break;
            case CSimpleWebView.DActType_Call:
                OnWebEvent_Call(mEvent );
                break;
            case CSimpleWebView.DActType_AutoLogin:
                OnWebEvent_AutoLogin( mEvent );
                break;
            case CSimpleWebView.DActType_AutoLoginSave:
                OnWebEvent_AutoLoginSave(mEvent);
                break;
            case CSimpleWebView.DActType_VersionInfo:
                OnWebEvent_VersionInfo(mEvent);
                break;
            case CSimpleWebView.DActType_ToastMsg:
                OnWebEvent_ToastMsg(mEvent);
                break;
            case CSimpleWebView.DActType_SMS:
                OnWebEvent_SMS(mEvent);
                break;
            case CSimpleWebView.DActType_KAKAO:
                OnWebEvent_Kakao(mEvent);
                break;
        }
    }

    public void OnWebEvent_Login(CEventWeb mEvent)
    {
        // The payload carries the Firebase token, so mIsTokenSend is set and saved afterwards.
        // That stops the CEventToken handler from sending the token again.
        String messageJson = MakeToJson_Login(false);
        mWebView.CallGlobalJavaScriptAction(CSimpleWebView.DActType_Login, messageJson);
        CDataInfo.Inst().mIniSave.mIsTokenSend = true;
        CDataInfo.Inst().mIniSave.SavePreference(this);
    }


    public void OnWebEvent_GPS()
    {
        // This fills mGpsInfo in place and sends no reply to the page itself.
        SetLocationGPS(mGpsInfo);
    }

    public void OnWeEvent_Camera(CEventWeb mEvent )
    {
        // Parsing must come first so that CDataInfo's mCameraData holds the upload details when
        // the action starts.
        ParsorJson_Camera(mEvent.mData );

        StartCameraAction();
    }
    public void OnWeEvent_Gallery(CEventWeb mEvent )
    {
        // The gallery reuses the camera parser, so it expects the same five JSON keys.
        ParsorJson_Camera(mEvent.mData );

        StartCameraGalleryAction();
    }

    public void OnWebEvent_Call(CEventWeb mEvent )
    {
        // ACTION_CALL dials straight away without a dialer screen, which depends on the CALL_PHONE
        // grant from CheckPermission. If parsing fails, the number is empty and the URI is "tel:"
        // followed by the four spaces.
        String tel = "tel:" + ParsorJson_Call(mEvent.mData ) + "    ";
        startActivity(new Intent("android.intent.action.CALL", Uri.parse(tel)));
    }

    public void OnWebEvent_FBToken()
    {
        // When the token check passes, the token is sent as [{"token":...}]. mIsTokenSend is set
        // but, unlike the login handlers, not saved here.
        if( CDataInfo.Inst().mFirebaseToken != "" ) {
            String messageJson = MakeToJson_Token(CDataInfo.Inst().mFirebaseToken);
            mWebView.CallJavaScriptAction(CSimpleWebView.DActType_FBToken, messageJson);
            CDataInfo.Inst().mIniSave.mIsTokenSend = true;
        }
    }

    public void OnWebEvent_AutoLogin( CEventWeb mEvent )
    {
        // This matches OnWebEvent_Login, except that "autologin" is 1 and the reply uses the
        // non-global CallJavaScriptAction.
        String messageJson = MakeToJson_Login(true);
        mWebView.CallJavaScriptAction(CSimpleWebView.DActType_AutoLogin, messageJson);
        CDataInfo.Inst().mIniSave.mIsTokenSend = true;
        CDataInfo.Inst().mIniSave.SavePreference(this);
    }

    public void OnWebEvent_AutoLoginSave(CEventWeb mEvent)
    {
        // This stores the ID, password and auto-login flag sent by the page, so later
        // MakeToJson_Login calls return them.
        ParsorJson_Login(mEvent.mData );
    }

    public void OnWebEvent_VersionInfo( CEventWeb mEvent)
    {
        // The version result reaches the page through the CEventVersion handler above, not through
        // this method.
        mVersionCheck.DoCheck(MainActivity.this);
    }

    public void OnWebEvent_ToastMsg(CEventWeb mEvent)
    {
        String data = ParsorJson_ToastMsg(mEvent.mData );
        // This shows the "msg" value as a long toast. On null or malformed data the toast text is
        // empty.
        Toast.makeText(getApplicationContext(),data, Toast.LENGTH_LONG).show();
    }

    public void OnWebEvent_SMS(CEventWeb mEvent)
    {
        // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the parsed number,
        // followed by five spaces. The body is empty and nothing is sent automatically.
        Uri uri = Uri.parse("smsto:" + ParsorJson_SMS(mEvent.mData ) + "     ");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        startActivity(it);
    }

    public void OnWebEvent_Kakao(CEventWeb mEvent)
    {
        String data = ParsorJson_Kakao(mEvent.mData );
        String app_name = getString(R.string.app_name);
        // Splitting on newlines and joining the pieces removes line breaks from the app name. For
        // example, "My\nApp" becomes "MyApp".
        String[] arr_name = app_name.split("\n");
        String dispName = "";
        for( int i = 0; i < arr_name.length; i++ )
        {
            dispName += arr_name[i];
        }

        CKakaoLink.DoKakaoLink(this, dispName, data, DKAKAO_FOLDER  );
    }

    /**
     * This builds a one-element JSON array and also changes state. It sets mIsAutoLogin, refreshes
     * mDeviceTel from the device, and fills in missing credentials. Callers save preferences
     * afterwards, so these changes persist. It returns "" on a JSONException.
     */
    public String MakeToJson_Login( boolean is_autologin )
    {
        String device_tel = "";
        String token = "";
        String result = "";

        CDataInfo.Inst().mIniSave.mIsAutoLogin = is_autologin;
        CDataInfo.Inst().mIniSave.mDeviceTel = Util.GetDevicePhoneNumber(this, false);
        device_tel = CDataInfo.Inst().mIniSave.mDeviceTel;
        token = CDataInfo.Inst().mFirebaseToken;

        // Without a saved account, the device phone number serves as both ID and password
        if( CDataInfo.Inst().mIniSave.mUserID.compareTo("") == 0 )
        {
            CDataInfo.Inst().mIniSave.mUserID = Util.GetDevicePhoneNumber(this, false);
            CDataInfo.Inst().mIniSave.mPass = CDataInfo.Inst().mIniSave.mUserID;
            CDataInfo.Inst().mIniSave.SavePreference(this);
        }

        try
        {
            JSONArray jArr = new JSONArray();
            JSONObject jIndex = new JSONObject();

            // The flag is written as the integer 1 or 0. ParsorJson_Login reads it back with
            // getString, which gives "1" or "0".
            jIndex.put("autologin", is_autologin == true ? 1 : 0);
            jIndex.put("tel", CDataInfo.Inst().mIniSave.mUserID);
            jIndex.put("password", CDataInfo.Inst().mIniSave.mPass);
            jIndex.put("device_tel", device_tel);
            jIndex.put("token", token);

            jArr.put(jIndex);
            result = jArr.toString();
            return result;
        } catch(JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The callers pass latitude as x and longitude as y. totCount is always present, but "items"
     * is added only when the list is non-empty. Each item is an object keyed by its index, so
     * ["A","B"] gives [{"0":"A"},{"1":"B"}] with totCount 2.
     */
    public String MakeToJson_GPS( double x, double y, String address_name, ArrayList<String> mAddress )
    {
        String result = "";
        JSONArray cardArry = new JSONArray();
        JSONObject cardObj = null;

        try
        {
            cardObj = new JSONObject();
            cardObj.put("gps_x", x);
            cardObj.put("gps_y", y);
            cardObj.put("address", address_name);
            // An empty list gives totCount 0 and no "items" key. A null list throws a
            // NullPointerException here, which the JSONException catch does not handle.
            cardObj.put("totCount", mAddress.size());
            if( mAddress.size() != 0 ) {
                JSONArray jItemArry = new JSONArray();
                for( int i = 0; i < mAddress.size(); i++ )
                {
                    JSONObject jItem = new JSONObject();
                    jItem.put(Integer.toString(i), mAddress.get(i));
                    jItemArry.put(jItem);
                }
                cardObj.put("items", jItemArry);
            }

            cardArry.put(cardObj);
            result = cardArry.toString();
            return result;

        } catch(JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This wraps the token as [{"token":token}], or returns "" on a JSONException.
     */
    public String MakeToJson_Token( String token )
    {
        String result = "";
        try
        {
            JSONArray jArr = new JSONArray();
            JSONObject jIndex = new JSONObject();

            jIndex.put("token", token);

            jArr.put(jIndex);
            result = jArr.toString();
            return result;
        } catch(JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This wraps both versions as [{"infoVersion":...,"storeVersion":...}], or returns "" on a
     * JSONException.
     */
    public String MakeToJson_Virsion( String infoVirsion , String storeVirsion )
    {
        String result = "";
        try
        {
            JSONArray jArr = new JSONArray();
            JSONObject jIndex = new JSONObject();

            jIndex.put("infoVersion", infoVirsion);
            jIndex.put("storeVersion", storeVirsion);

            jArr.put(jIndex);
            result = jArr.toString();
            return result;
        } catch(JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each array element overwrites the ID, password and flag and saves them, so with several
     * elements the last one wins. A missing key throws, which stops the loop, but earlier elements
     * stay saved. Any "autologin" value other than "0" counts as true.
     */
    public void ParsorJson_Login(String data )
    {
        if( data == null  )
        {
            Log.e("Android_Main", "Login data = null ....!!!");
            return;
        }
        String nIsLogin = "";
        String sTel = "";
        String sPwd = "";
        try
        {
            JSONArray mJAray = new JSONArray( data );
            for (int i = 0; i < mJAray.length(); i++) {
                JSONObject mRoleItem = mJAray.getJSONObject(i);
                nIsLogin = mRoleItem.getString("autologin");
                sTel = mRoleItem.getString("tel");
                sPwd = mRoleItem.getString("password");

                CDataInfo.Inst().mIniSave.mUserID = sTel;
                CDataInfo.Inst().mIniSave.mPass = sPwd;
                CDataInfo.Inst().mIniSave.mIsAutoLogin = nIsLogin.equals("0") ? false : true;

                CDataInfo.Inst().SavePreference(this);
            }

            return;
        }catch( JSONException e ){
            e.printStackTrace();
        }
    }

    /**
     * All five keys are read before any field is assigned. So an element missing a key leaves
     * mCameraData as the previous element set it, and with several valid elements the last one
     * wins.
     */
    public void ParsorJson_Camera(String data )
    {
        if( data == null  )
        {
            Log.e("Android_Main", "Camera data = null ....!!!");
            return;
        }

        String sSelectImg = "";
        String sUniqeNo = "";
        String sUploadPath = "";
        String sUpdateFile = "";
        String sFullPathPHP = "";

        try
        {
            JSONArray mJAray = new JSONArray( data );
            for (int i = 0; i < mJAray.length(); i++) {
                JSONObject mRoleItem = mJAray.getJSONObject(i);
                sSelectImg = mRoleItem.getString("nSelectImg");
                sUniqeNo = mRoleItem.getString("mno");
                sUploadPath = mRoleItem.getString("uploadFilePath");
                sUpdateFile = mRoleItem.getString("uploadFileName");
                sFullPathPHP = mRoleItem.getString("uploadFullPathName");

                CDataInfo.Inst().mCameraData.sSelectImgNo = sSelectImg;
                CDataInfo.Inst().mCameraData.sUniqueNo = sUniqeNo;
                CDataInfo.Inst().mCameraData.sUploadPath = sUploadPath;
                CDataInfo.Inst().mCameraData.sFileName = sUpdateFile;
                CDataInfo.Inst().mCameraData.sUploadFullPathPHP = sFullPathPHP;
            }

            return;
        }catch( JSONException e ){
            e.printStackTrace();
        }
    }

    /**
     * This returns the "tel" value of the last element. It returns "" for null input, an empty
     * array, or a JSON error.
     */
    public String ParsorJson_Call(String data )
    {
        if( data == null  )
        {
            Log.e("Android_Main", "Call data = null ....!!!");
            return "";
        }

        String sTel = "";
        try
        {
            JSONArray mJAray = new JSONArray( data );
            for (int i = 0; i < mJAray.length(); i++) {
                JSONObject mRoleItem = mJAray.getJSONObject(i);
                sTel = mRoleItem.getString("tel");
            }

            return sTel;
        }catch( JSONException e ){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This returns the "msg" value of the last element. It returns "" for null input, an empty
     * array, or a JSON error.
     */
    public String ParsorJson_ToastMsg(String data )
    {
        if( data == null  )
        {
            Log.e("Android_Main", "ToastMsg data = null ....!!!");
            return "";
        }

        String sMsg = "";
        try
        {
            JSONArray mJAray = new JSONArray( data );
            for (int i = 0; i < mJAray.length(); i++) {
                JSONObject mRoleItem = mJAray.getJSONObject(i);
                sMsg = mRoleItem.getString("msg");
            }

            return sMsg;
        }catch( JSONException e ){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This follows the same rules as ParsorJson_Call and reads the "tel" key of the last element.
     */
    public String ParsorJson_SMS(String data )
    {
        if( data == null  )
        {
            Log.e("Android_Main", "SNS data = null ....!!!");
            return "";
        }

        String sTel = "";
        try
        {
            JSONArray mJAray = new JSONArray( data );
            for (int i = 0; i < mJAray.length(); i++) {
                JSONObject mRoleItem = mJAray.getJSONObject(i);
                sTel = mRoleItem.getString("tel");
            }

            return sTel;
        }catch( JSONException e ){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This returns the last element's "msg" value, which becomes the text of the shared link.
     * Failures give "".
     */
    public String ParsorJson_Kakao(String data )
    {
        if( data == null  )
        {
            Log.e("Android_Main", "Kakao data = null ....!!!");
            return "";
        }

        String sKakaoMsg = "";
        try
        {
            JSONArray mJAray = new JSONArray( data );
            for (int i = 0; i < mJAray.length(); i++) {
                JSONObject mRoleItem = mJAray.getJSONObject(i);
                sKakaoMsg = mRoleItem.getString("msg");
            }

            return sKakaoMsg;
        }catch( JSONException e ){
            e.printStackTrace();
        }
        return "";
    }





    /**
     * The teardown runs in this order: web view cache, CDataInfo singleton, Firebase service,
     * EventBus registration, session cookies, and finally every activity in the task. onStop still
     * runs afterwards and unregisters again.
     */
    public void AppExit()
    {
        Log.i("Android_Main", "Call Logout");

        if( mWebView != null )
            mWebView.ClearWebViewCash();

        CDataInfo.releaseInstance();

        StopFireBaseService();

        EventBus.getDefault().unregister(this);

        clearSessionsAndAppExit();

        ActivityCompat.finishAffinity(this);
    }

    /**
     * This only removes session cookies and logs them before and after; the exit itself happens in
     * AppExit. From Lollipop on, removeSessionCookies works asynchronously and reports through the
     * callback, so the cookie3 log may run before removal finishes.
     */
    public void clearSessionsAndAppExit() {
        CookieManager cookieManager = CookieManager.getInstance();

        String cookie2 = cookieManager.getCookie("http://cookie.example");
        Log.e("cookie2", cookie2 != null ? cookie2 :"null"  );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d("", "## 롤리팝 이상 버전의 removeSessionCookie() 호출 후");


                }
            });
        } else {
            cookieManager.removeSessionCookie();
        }

        String cookie3 = cookieManager.getCookie("http://cookie.example");
        Log.e("cookie3", cookie3 != null ? cookie3 : "null");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with StartSync in onResume.
        CCookieSync.StopSync();
    }

    // Back key walks the web history; on the main page it asks to exit instead
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed whenever mWebView exists, so the system never finishes the
        // activity on back. Before the first permission grant mWebView is null, and super handles
        // the key.
        if( keyCode == KeyEvent.KEYCODE_BACK && mWebView != null )
        {
            if( mWebView.mWebView.canGoBack() == false ) {
                ShowDialog_AppExit();
            }
            else {
                String sCurPage = mWebView.mWebView.getUrl();
                Log.d("Android_Main", "GoBack keydown..." +  mWebView.mWebView.getUrl() );
                // Reaching the main page with history behind it still asks to exit rather than
                // going back to earlier pages.
                if( sCurPage.compareTo(DFIRST_CHECK_URL ) == 0 ||
                        sCurPage.compareTo(DFIRST_CHECK_URL2 ) == 0 ) {
                    ShowDialog_AppExit();
                }else {
                    mWebView.mWebView.goBack();
                }
            }
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Its positive button runs the full
     * AppExit teardown, and the negative button just closes it.
     */
    public void ShowDialog_AppExit()
    {
        Log.d("Android_Main", "call ShowDialog_AppExit..." +  (mWebView != null ? mWebView.mWebView.getUrl() : null));

        String TitleText = getString(R.string.app_exit);
        String MsgText = getString(R.string.is_exit_app);

        android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
        alertDlg.setTitle(TitleText);
        alertDlg.setMessage(MsgText).setCancelable(false)
                .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppExit();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDlg.create().show();
    }

    public void StartCameraAction()
    {
        // The type must be set before launching, because onActivityResult uses it, not the request
        // code, to choose which action receives the result.
        CDataInfo.Inst().mActivityResultType = CDataInfo.DAR_TYPE_CAMERA;

        if( mCamera == null )
        {
            mCamera = new CCameraAction(this);
        }
        mCamera.StartAction();
    }

    public void StartCameraGalleryAction()
    {
        // As with the camera, the type is set first so the result reaches mGallaery.
        CDataInfo.Inst().mActivityResultType = CDataInfo.DAR_TYPE_GALLERY;

        if( mGallaery == null )
        {
            mGallaery = new CGalleryAction(this);
        }
        mGallaery.StartAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Routing depends only on the last started action type. Once a camera or gallery action
        // has run, every later result goes to that action too, including the update flow's result,
        // before the request-code checks below.
        if( CDataInfo.Inst().mActivityResultType == CDataInfo.DAR_TYPE_GALLERY )
        {
            mGallaery.onActivityResult(requestCode, resultCode, data);
        }
        else if( CDataInfo.Inst().mActivityResultType == CDataInfo.DAR_TYPE_CAMERA )
        {
            mCamera.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == RC_APP_UPDATE) {

            Toast.makeText(getApplicationContext(), "MY_REQUEST_CODE", Toast.LENGTH_SHORT).show();
            // When the update flow ends without RESULT_OK, update info is fetched again and the
            // immediate flow restarts if an update is available and allowed. The user keeps
            // getting the flow until it succeeds or stops being offered.
            if (resultCode != RESULT_OK) {
                Log.d("Android_Main", "Update flow failed! Result code: " + resultCode);

                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            requestUpdate(appUpdateInfo);
                        }
                    }
                });

            }
        }

        // This second check only logs the failure; the retry is handled above.
        if (requestCode == RC_APP_UPDATE ) {
            if (resultCode != RESULT_OK) {
                Log.e("Android_Main", "onActivityResult: app download failed");
            }
        }
    }

    /**
     * This starts a single location request. If a location is available, the coordinates are
     * copied into the passed object. Otherwise the settings alert is shown and the old coordinates
     * remain. In both cases the address lookup and nearby search still run. It returns the same
     * object it was given.
     */
    public MyGPSInfo.SDPoint SetLocationGPS( MyGPSInfo.SDPoint _gpsInfo )
    {
        MyGPSInfo gps = new MyGPSInfo(this);
        gps.StartGPS(false);

        if (gps.IsGetLocation() == true) {
            _gpsInfo.latitude = gps.getLatitude();
            _gpsInfo.longitude = gps.getLongitude();
            gps.StopGPS();
        } else {
            gps.showSettingsAlert();
            gps.StopGPS();
        }

        _gpsInfo.address = gps.GetAddressFromLocation();

        gps.FindSearchNearFromLocation();

        return _gpsInfo;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        Log.d("Android_Main", "onPrepareOptionsMenu - 옵션메뉴가 화면에 보여질때 마다 호출됨");
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Log.d("Android_Main", "onOptionsItemSelected - 메뉴항목을 클릭했을 때 호출됨");

        // Only menu_exit is handled, by opening the exit dialog. The super result is returned in
        // every case.
        switch (item.getItemId()){
            case R.id.menu_exit:
                ShowDialog_AppExit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This starts the messaging service explicitly and enables Firebase Messaging
     * auto-initialization. AppExit calls StopFireBaseService to stop it again.
     */
    public void StartFireBaseService()
    {
        Context c =  getApplicationContext();
        startService(new Intent(c, CMyFirebaseMessagingService.class));
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public void StopFireBaseService()
    {
        Context c =  getApplicationContext();
        stopService(new Intent(c, CMyFirebaseMessagingService.class));
    }



    public void Initialize_Indicator() {
    }

    public void StartIndicatorAnimation() {
    }

    public void StopIndicatorAnimation() {
    }

    public void StartAniLoadingBar() {
    }

    public void StopAniLoadingBar() {
    }
}
