/*
 * Links push messaging to the rest of the app. Tokens, whether fetched on demand by
 * GetFirebaseToken or renewed by the platform through onNewToken, go out on the default EventBus
 * as CEventToken for any subscriber. A received message is turned into a notification from its
 * data map alone. Tapping that notification relaunches MainActivity through a PendingIntent.
 */
package com.ralvivex.b2come;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvivex.b2come.Event.CEventToken;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Push: hands the device's token on to the page through a CEventToken, and shows each received
 * message as a notification whose tap opens MainActivity with isnotistart.
 */
public class CMyFirebaseMessagingService extends FirebaseMessagingService {
	public static final String TAG = "Android_FCM";
	/**
	 * From Android O on, a notification posted on a channel that does not exist is not shown.
	 * onMessageReceived therefore creates this channel before each notify. Creating it again with
	 * the same id does not add a second channel.
	 */
	public static final String CHANNEL_ID = "b2come_push";

	/**
	 * The fetch is asynchronous, and only a successful one posts an event. On failure, subscribers
	 * receive nothing.
	 */
	public static void GetFirebaseToken() {
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> EventBus.getDefault().post(new CEventToken(token)));
	}

	@Override
	public void onNewToken(String token) {
		// This posts the same event as GetFirebaseToken, so subscribers handle a renewed token and
		// a fetched one alike.
		EventBus.getDefault().post(new CEventToken(token));
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Only the data payload is read. A message without title or body gives null to the builder
		// for that line.
		Map<String, String> data = remoteMessage.getData();

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isnotistart", true);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent,
		// refreshing its extras. From Android 12 the platform requires a mutability flag, hence
		// FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(data.get("title"))
				.setContentText(data.get("body"))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// Id 0 every time, so a new message replaces the one shown before instead of adding
		// another.
		manager.notify(0, builder.build());
	}
}
