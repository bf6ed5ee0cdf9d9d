/*
 * Hosts a hybrid web app inside a WebView and carries calls in both directions between the page
 * and the app. CreateWebView applies the settings, registers AndroidBridge under the name
 * "HybridApp", loads the start URL and installs clients that drive the progress bar, native
 * dialogs, geolocation grants, custom URL schemes and cookie capture. From the web side,
 * ExcuteAppData hops to the main-thread handler and republishes known action codes as CEventWeb on
 * the default EventBus. From the app side, the Call methods run script through javascript: URLs.
 * The context must be an Activity, and InitProgressBar must run before any page loads, because the
 * clients use mProgressBar without a null check.
 */
package com.ralvivex.b2come;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralvivex.b2come.Event.CEventWeb;
import com.myliib.Util.CActionTimeCheck;
import com.myliib.Util.CCookieSync;
import com.myliib.Util.CookieUtil;
import com.myliib.Util.DefaultApplication;
import com.myliib.Util.Util;

import java.io.File;
import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;

public class CSimpleWebView {
	/**
	 * Action codes the page passes to ExcuteAppData; only these values are forwarded as events,
	 * and any other value is just logged.
	 */
	public static final int DActType_GPS = 2;
	public static final int DActType_FileUpload = 3;
	public static final int DActType_FBToken = 4;
	public static final int DActType_Camera = 5;
	public static final int DActType_Gallery = 6;
	public static final int DActType_Call = 7;
	public static final int DActType_AutoLogin = 8;
	public static final int DActType_AutoLoginSave = 9;
	public static final int DActType_VersionInfo = 10;
	public static final int DActType_ToastMsg = 11;
	public static final int DActType_Login = 12;
	public static final int DActType_SMS = 13;
	public static final int DActType_KAKAO = 14;

	
	/**
	 * Bound to the looper of the thread that builds this object, normally the UI thread; bridge
	 * methods are called on a WebView background thread, so their work is posted here.
	 */
	private final Handler mHandler = new Handler();
	public final String TAG = "CSimpleWebView";
	
	public Context mContext;
	public WebView mWebView;
	public ProgressBar mProgressBar;
	public Activity mActivity;
	
	public CSimpleWebView(Context context)
	{
		mContext = context;
		// The cast throws ClassCastException when the context is not an Activity.
		mActivity = (Activity)context;
	}
	
	public void CreateWebView(WebView webView, String url){
		mWebView = webView;
		InitWeb();
		// An interface added with addJavascriptInterface becomes visible on the next page load, so
		// it is registered before loadUrl for the first page to see it.
		mWebView.addJavascriptInterface( new AndroidBridge(), "HybridApp");
		mWebView.loadUrl(url);
		
		mWebView.setWebViewClient(new WebVeiwClientClass());
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, which matches the ProgressBar's default
				// maximum.
				mProgressBar.setProgress(progress);
				Log.d("progressbar","progress bar = " +  progress ); 
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.d(TAG,"Call onJsAlert()....url = " + mWebView.getUrl() + " message = " + message);
				
				// Returning true tells WebView the app owns the dialog, so the script stays
				// blocked until the OK button calls result.confirm().
				ShowAlertDialog(view.getContext(), message, "알림", result);
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult  result) {
			// "네", "아니오" 버튼을 가지는 Alert Dialog 생성
				ShowAlertConfirm(view.getContext(), message, "알림", result);
						
			return true;
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// 위치정보 사용
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// Grants location to every requesting origin; the false third argument means the
				// grant is not retained across sessions.
				callback.invoke(origin,true,false);
			}
		});
	}
	

	protected void InitWeb(){
		WebSettings mWeb = mWebView.getSettings();
		mWeb.setJavaScriptEnabled(true);
		mWeb.setJavaScriptCanOpenWindowsAutomatically(true);
		mWeb.setBuiltInZoomControls(true); // 줌 허용 여부
		mWeb.setLoadWithOverviewMode(true);
		mWeb.setUseWideViewPort(true); // 화면크기에 맞추어 컨텐츠크기 조정
		mWeb.setSupportZoom(false); // 줌 사용 불가
		mWeb.setDefaultTextEncodingName("UTF-8");
		mWeb.setAllowFileAccess(true);
		mWeb.setAllowContentAccess(true);
		mWeb.setDatabaseEnabled(true);
		mWeb.setDomStorageEnabled(true);
		// Together with clearCache in onPageFinished, this makes each load fetch fresh content.
		mWeb.setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			mWeb.setDisplayZoomControls(false); // 확대축소하는 ui 제거
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mWeb.setTextZoom(100);
		}
		CookieUtil.getCookieUtil(mContext).setThirdPartyCookieAcceptable(mWebView);
	}
	
	
	public void InitProgressBar(ProgressBar progress){
		mProgressBar = progress;
		// Stays hidden until onPageStarted shows it.
		mProgressBar.setVisibility(View.GONE);
	}

	
	public  class WebVeiwClientClass extends WebViewClient {
		
		// 로딩 시작될 때 프로그래스바를 보여주자
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
			
			// Starts a timer under a key that onPageFinished ends with End2 and the same name.
			CActionTimeCheck.Start2("WebPageLoading");
			Log.d("progressbar", "onPageStarted.....!" );
		}
		
		
		// URI별 분기처리. intent:, market: 확장스키마 처리
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			
			// For intent: URLs, the parsed intent gets the BROWSABLE category and has its
			// component and selector cleared. It is launched when the target package has a launch
			// intent; otherwise the market details page for that package is opened.
			if(url != null && url.startsWith("intent:")) { 
				try { 
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					if (mContext.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) { 
						mContext.startActivity(intent); 
					} else { 
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						intent2.setData(Uri.parse("market://details?id=" 
								+ intent.getPackage())); 
						
						mContext.startActivity(intent2); 
					} 
					
					// Parse or launch failures skip this return and fall through to loading the
					// URL in the WebView.
					return true; 
				} catch (Exception e) { 
					e.printStackTrace(); 
				} 
			} else 
				if (url != null && url.startsWith("market:")) { 
					try { 
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME); 
						if (intent != null) { 
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							mContext.startActivity(intent); 
						} 
						
						return true; 
					} catch (URISyntaxException e) { 
						e.printStackTrace(); 
					} 
				} 
			
			// 일반적인 http 요청에 대해서는 webView에서 처리하도록 함.
			view.loadUrl(url); 
			
			// Every URL not consumed above is loaded in this same view, and the return of true
			// keeps the system from opening it elsewhere.
			return true; 
		} 
	
		// 로딩이 끝나면 프로그래스바를 안보이게 하자
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			mProgressBar.setVisibility(View.GONE);

			// 웹의 로딩 타임체크 끝, 종료
			CActionTimeCheck.End2("WebPageLoading");

			// Runs after every finished page, not only the first.
			MainActivity.Inst.Initialize_IntroEnd();
			Log.i(TAG, url);
			if( Util.hasLollipop() )
			{ CCookieSync.Sync(); }

			// After the Lollipop-and-later sync, the cookie string for the finished URL, if there
			// is one, is handed to DefaultApplication as the session cookie.
			CookieManager cookieManager = CookieManager.getInstance();
			String cook_str = cookieManager.getCookie(url);
			if( cook_str != null ){
				DefaultApplication.Inst().insertSessionCookie(cook_str);
			}

			// true also removes the disk cache, not just memory.
			mWebView.clearCache(true);


			Log.d("progressbar", "onPageFinished....!" );
		}

	}
	
	
	/**
	 * Not cancelable, so the OK button is the only way to release the blocked script.
	 */
	public void ShowAlertDialog(Context context, String message, String title, final JsResult result){

		AlertDialog alertDialog = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		})
		.setCancelable(false)
		.create();

		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xe0ffffff));
		alertDialog.show();
	}
	
	
	/**
	 * The yes button calls confirm, so the page's confirm() returns true; the no button calls
	 * cancel, so it returns false.
	 */
	public void ShowAlertConfirm(Context context, String message, String title, final JsResult result){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false);
		
		// "네" 버튼을 눌렀을 때..
		builder.setPositiveButton("네", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		
		// "아니오" 버튼을 눌렀을 때..
		builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xe0ffffff));
		alertDialog.show();
	}
	
	
	public class AndroidBridge
	{
		@JavascriptInterface
		public void ExcuteAppData(final int nActType, final String sData)
		{

			// Reset on the bridge thread for every call, before the handler runs.
			CDataInfo.Inst().mUpdatePageURL = "";
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					switch( nActType)
					{
						// Lists all thirteen DActType constants; any other code reaches only the
						// log line.
						case DActType_FBToken:case DActType_FileUpload:case DActType_Camera:
						case DActType_Gallery:case DActType_GPS:case DActType_Call:case DActType_AutoLogin:
						case DActType_AutoLoginSave:case DActType_VersionInfo:case DActType_ToastMsg:
						case DActType_Login:case DActType_SMS:case DActType_KAKAO:
							CEventWeb WebEvent = new CEventWeb(nActType, sData);
							EventBus.getDefault().post(WebEvent);
					}
					
					Log.i(TAG, "AndroidBridge.. web --> app " + String.format("type = %d", nActType));
				}
			});
		}
	}
	
	
	public void CallJavaScriptAction(int action_type, String sData)
	{
		// Both values are put inside single-quoted literals; sData goes through escapeJsString so
		// quotes and backslashes cannot end the literal early.
		mWebView.loadUrl("javascript:CallAction_FromAndroid('" + action_type + "', '" + escapeJsString(sData) + "')");
		Log.i(TAG, "AndroidBridge.. app --> web, " + String.format("type = %d, data = %s", action_type, sData));
	}
	
	public void CallGlobalJavaScriptAction(int action_type, String sData)
	{
		mWebView.loadUrl("javascript:Global_CallAction_FromAndroid('" + action_type + "', '" + escapeJsString(sData) + "')");
		Log.i(TAG, "AndroidBridge,  Global_CallAction_FromAndroid.. app --> web, " + String.format("type = %d, data = %s", action_type, sData));
	}
	
	// 자바스크립트 문자열 리터럴 안에 넣을 수 있도록 영문자/숫자 외의 문자를 \\uXXXX 형태로 변환
	private static String escapeJsString(String value) {
		// String.valueOf turns null into the text "null", which then passes through unchanged as
		// four letters.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	
	public void CallJavaScript_OK()
	{
		// The JSON from mCameraData is placed directly as the argument of the page's function.
		String url = "javascript:app_fileup_succ(" + CDataInfo.Inst().mCameraData.ReturnValueMakeJSON_Success_Fail() + ")";
		mWebView.loadUrl(url);
		Log.d(TAG,"CallJavaScript_OK 호출 2" );
	}
	
	public void CallJavaScript_Failed()
	{
		String url = "javascript:app_fileup_fail(" + CDataInfo.Inst().mCameraData.ReturnValueMakeJSON_Success_Fail() + ")";
		mWebView.loadUrl(url);
		Log.d(TAG,"CallJavaScript_Failed 호출 2" );
	}
	
	public void ClearWebViewCash()
	{
		mWebView.clearHistory();
		// Drops back/forward history and the memory and disk cache; cookies are not touched.
		mWebView.clearCache(true);
	}
	
	public void clearCache(File dir) {
		// A null dir means the app cache directory. Files are deleted recursively, while
		// directories are emptied but kept; any exception is logged.
		if(dir == null) {
			dir = mContext.getCacheDir();
		}
		if(dir == null) return;
		File[] children = dir.listFiles();
		try{
			for(int i = 0; i < children.length ; i++) {
				if(children[i].isDirectory())
					clearCache(children[i]);
				else children[i].delete();
			}
		}
		catch(Exception e){ Log.e("WebviewCash", e.toString()); }
	}
}
