/*
 * Tests the push path of MainActivity. On first start, the FirebaseMessaging token goes to the
 * page once through CallAction_FromAndroid with code 4, and the istokensend flag in PrefAccount
 * keeps a later launch from sending it again. A page call of type 4 answers the same token wrapped
 * in a JSON array. A pushed message posts a notification whose tap intent starts MainActivity
 * again, and that launch writes a push-opened line to the Android_Main log.
 */
package com.ralvivex.b2come;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.myliib.Util.CPreference;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends Host {
    @Test
    public void theTokenIsSentOnceAtStart() throws Exception {
        start();
        // getToken keeps its token in the app's preferences, so this reads back the value start()
        // already sent.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(seen().contains("web: javascript:CallAction_FromAndroid('4', '" + token + "')"));
        assertTrue(new CPreference(app, "PrefAccount").getValue("istokensend", false));
        close();
        // The CDataInfo instance is dropped before relaunching, so the second launch does not
        // reuse the first one's instance, while the stored istokensend flag stays.
        CDataInfo.releaseInstance();
        launch();
        // Only the call prefix is matched, so any code 4 call on the second launch, with any
        // token, fails the test.
        assertFalse(seen().contains("CallAction_FromAndroid('4'"));
    }

    @Test
    public void theTokenCallAnswersTheSameToken() throws Exception {
        start();
        out();
        // The exact equality below depends on out() having emptied what start() produced, leaving
        // only the reply to this call.
        call(4, null);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("web: javascript:CallAction_FromAndroid('4', '[{\"token\":\"" + token + "\"}]')", seen());
    }

    @Test
    public void aPushShowsANotificationWhoseTapOpensTheApp() throws Exception {
        start();
        out();
        push("새 주문", "주문이 접수되었습니다");
        assertEquals(Arrays.asList("notification: 새 주문 | 주문이 접수되었습니다"), out());
        // get(0) relies on the push having posted exactly one notification, as the single output
        // line above shows.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The PendingIntent's saved intent is the one a tap would fire, and it is relaunched
        // below.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        close();
        launch(tap);
        assertTrue(ShadowLog.getLogsForTag("Android_Main").stream().anyMatch(log -> log.msg.startsWith("푸쉬를 클릭해서 들어왔습니다")));
    }
}
