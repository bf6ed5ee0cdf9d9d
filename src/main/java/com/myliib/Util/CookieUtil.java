package com.myliib.Util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * The web view's cookie settings: cookies and third-party cookies accepted, session cookies
 * cleared when the app starts.
 */
public class CookieUtil {
    private static CookieUtil mInstance = null;

    public static CookieUtil getCookieUtil(Context context) {
        if (mInstance == null) {
            mInstance = new CookieUtil();
        }
        return mInstance;
    }

    public void setThirdPartyCookieAcceptable(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    public void clearSessions() {
        CookieManager.getInstance().removeSessionCookies(null);
    }
}
