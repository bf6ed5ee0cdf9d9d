package com.ralvivex.b2come;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a message through KakaoTalk with a plain Android intent; without KakaoTalk installed its
 * market page opens instead, as CSimpleWebView does for intent: links.
 */
public class CKakaoLink {
	public static final String KAKAO_PACKAGE = "com.kakao.talk";

	/**
	 * The shared text is the app name, the message and the site's link for the folder, one a line.
	 */
	public static void DoKakaoLink(Context context, String appName, String msg, String folder) {
		if (context.getPackageManager().getLaunchIntentForPackage(KAKAO_PACKAGE) != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage(KAKAO_PACKAGE);
			intent.putExtra(Intent.EXTRA_TEXT, appName + "\n" + msg + "\n" + CConfig.DBASE_URL + "/childweb/" + folder + "/");
			context.startActivity(intent);
		} else {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + KAKAO_PACKAGE)));
		}
	}
}
