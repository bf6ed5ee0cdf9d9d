/*
 * Drives MainActivity's JavaScript bridge through Host. Each test starts the app with consent
 * given, then makes an ExcuteAppData call with an action type and JSON. It checks the answer the
 * app sends back as a javascript: URL, the intents it starts, its toasts or what it saved in
 * PrefAccount. out() is called right after start so that later out() and seen() report only the
 * call under test. Expected values follow Host's default device properties, such as the line
 * number +821012345678 and the location 37.4979,127.0276.
 */
package com.ralvivex.b2come;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.myliib.Util.CPreference;
import com.myliib.Util.CVersionCheck;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends Host {
    @Test
    public void loginWithoutAccountAnswersAndSavesTheDeviceNumber() throws Exception {
        start();
        // Drops the launch and consent output, so seen() below holds only the answer to action 12.
        out();
        call(12, null);
        // The token is read back from the messaging library so the expected JSON matches whatever
        // token this environment hands out.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // With no saved account, the device number fills tel, password and device_tel, and
        // autologin is 0. The +82 prefix is turned into a leading 0.
        assertEquals("web: javascript:Global_CallAction_FromAndroid('12', '[{\"autologin\":0,\"tel\":\"01012345678\",\"password\":\"01012345678\","
                + "\"device_tel\":\"01012345678\",\"token\":\"" + token + "\"}]')", seen());
        assertEquals("01012345678", new CPreference(app, "PrefAccount").getValue("userid", ""));
    }

    @Test
    public void aSavedLoginIsAnsweredToAutoLoginAndToALaterLogin() throws Exception {
        start();
        // Action 9 saves the account. autologin arrives as the string "1" and is stored as the
        // boolean true.
        call(9, "[{\"autologin\":\"1\",\"tel\":\"01099998888\",\"password\":\"pw\"}]");
        CPreference pref = new CPreference(app, "PrefAccount");
        assertEquals("01099998888/pw/true", pref.getValue("userid", "") + "/" + pref.getValue("pass", "") + "/" + pref.getValue("isautologin", false));
        out();
        call(8, null);
        assertTrue(seen().startsWith("web: javascript:CallAction_FromAndroid('8', '[{\"autologin\":1,\"tel\":\"01099998888\",\"password\":\"pw\",\"device_tel\":\"01012345678\""));
        // The activity is destroyed and CDataInfo released before a fresh launch. The account
        // expected below then has to come from what was saved in PrefAccount.
        close();
        CDataInfo.releaseInstance();
        launch();
        out();
        // Action 12 answers through Global_CallAction_FromAndroid, while action 8 answers through
        // CallAction_FromAndroid. Here it reports autologin 0 even though the saved flag is true.
        call(12, null);
        assertTrue(seen().startsWith("web: javascript:Global_CallAction_FromAndroid('12', '[{\"autologin\":0,\"tel\":\"01099998888\",\"password\":\"pw\""));
    }

    @Test
    public void callStartsActionCallOnTheNumber() throws Exception {
        start();
        out();
        call(7, "[{\"tel\":\"0212345678\"}]");
        // The trailing text is out()'s format: action, data, then the extras' text. Any change to
        // the intent's extras changes this string.
        assertEquals(Arrays.asList("started: android.intent.action.CALL tel:0212345678     "), out());
    }

    @Test
    public void smsStartsSendToOnTheNumberWithAnEmptyBody() throws Exception {
        start();
        out();
        call(13, "[{\"tel\":\"01098765432\"}]");
        // The SMS intent always carries sms_body, empty here.
        assertEquals(Arrays.asList("started: android.intent.action.SENDTO smsto:01098765432      Bundle[{sms_body=}]"), out());
    }

    @Test
    public void toastShowsTheMessageLongAndNothingFailsWithoutData() throws Exception {
        start();
        out();
        call(11, "[{\"msg\":\"안녕하세요\"}]");
        // Only the latest toast's duration is checked, before the data-less call below adds
        // another toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // A null data call still shows a toast, with empty text, and throws nothing.
        call(11, null);
        assertEquals(Arrays.asList("toast: 안녕하세요", "toast: "), out());
    }

    @Test
    public void gpsAnswersLocationAddressAndThePlacesNearestFirst() throws Exception {
        start();
        out();
        call(2, null);
        // Latitude and longitude come from device.location, the address from Host.DeviceGeocoder.
        // The six places come from the server behind CConfig.DPLACES_HOST, nearest first, each
        // keyed by its index.
        assertEquals("web: javascript:CallAction_FromAndroid('2', '[{\"gps_x\":37.4979,\"gps_y\":127.0276,\"address\":\"서울특별시 강남구 역삼동 825\",\"totCount\":6,"
                + "\"items\":[{\"0\":\"온누리약국(2m)\"},{\"1\":\"김밥천국(7m)\"},{\"2\":\"서점 책마을(14m)\"},{\"3\":\"카페 봄(22m)\"},"
                + "{\"4\":\"강남역 2번 출구(29m)\"},{\"5\":\"역삼1동(33m)\"}]}]')", seen());
    }

    @Test
    public void versionInfoAnswersTheStoreVersionOrNoneWhenTheStoreIsUnreachable() throws Exception {
        start();
        out();
        call(10, null);
        // infoVersion is the installed versionName. storeVersion is what the server Host points
        // STORE_URL at reports.
        assertEquals("web: javascript:Global_CallAction_FromAndroid('10', '[{\"infoVersion\":\"0.931\",\"storeVersion\":\"0.932\"}]')", seen());
        // With nothing answering at this address, ReadStoreVersion returns "", and the event and
        // the answer still follow.
        CVersionCheck.STORE_URL = "http://127.0.0.1:1/store/apps/details?id=";
        call(10, null);
        assertEquals("web: javascript:Global_CallAction_FromAndroid('10', '[{\"infoVersion\":\"0.931\",\"storeVersion\":\"\"}]')", seen());
    }

    @Test
    public void kakaoShareGoesToKakaoTalkOrElseItsMarketPage() throws Exception {
        start();
        out();
        call(14, "[{\"msg\":\"같이 써요\"}]");
        // Without the share app's package installed, the call opens that app's market page
        // instead.
        assertEquals("started: android.intent.action.VIEW market://details?id=com.kakao.talk ", seen());
        install("com.kakao.talk", Intent.ACTION_MAIN);
        call(14, "[{\"msg\":\"같이 써요\"}]");
        // The share intent is read straight from the started activities, not through out().
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " com.kakao.talk", share.getAction() + " " + share.getPackage());
        // App name, message and the site's childweb link for folder ralvivex_new, one per line.
        assertEquals("B2come\n같이 써요\nhttps://main-server.example/childweb/ralvivex_new/", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
