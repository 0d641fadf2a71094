/*
 * Receives FCM messages while this service runs. For each message with a notification payload, it
 * saves the text to the "push" preferences and shows a system notification. Tapping the
 * notification opens the app's Intro screen. If the message data has a "link", it opens that URL
 * instead, with an fcmid parameter carrying the encoded message ID. The notification manager and,
 * on Android 8.0 and later, the notification channel are created lazily on the first notification.
 * All notifications share one ID, so each new one replaces the last.
 */
package com.rallerio.android.firestorm.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.rallerio.android.firestorm.activities.Intro;
import com.rallerio.android.firestorm.helpers.Common;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ed.firestorm.lib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class FcmMsgService extends FirebaseMessagingService {
	private static final String TAG = "ED.Firestorm";
	private static final String ANAME = "FcmMsgService";

	/**
	 * Null until the first notification; setUpNotifications fills it once per service instance.
	 */
	private NotificationManager notificationManager;
	private String notificationChannelId;
	private String message;

	@Override
	public void onCreate() {
		super.onCreate();
		String packageNS = this.getString(R.string.app_package);
		// The same ID names the channel and is passed to the builder, so both stay in step; for a
		// package "p" it is "p_channel_01".
		this.notificationChannelId = packageNS.concat("_channel_01");
	}

	/**
	 * Called when message is received.
	 *
	 * @param message RemoteMessage object.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		Log.i(TAG, ANAME + ".onMessageReceived from: " + from);

		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
			this.sendNotification(
					message.getNotification().getBody(),
					message.getMessageId(),
					message.getData().get("link")
			);
		}
	}

	private void sendNotification(String messageBody, String messageId, String url) {
		Log.d(TAG, ANAME + ".sendNotification: " + messageBody);
		// The text is saved before the notification is built, so it is recorded even if posting
		// the notification fails.
		saveMessage(messageBody);

		setUpNotifications();

		PendingIntent contentIntent;
		if (null == url) {
			Intent intent = new Intent(this, Intro.class);
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
			// tap always uses the newest intent.
			contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else {
			// add the param of the global FCMid
			String encMsgId = null;
			try {
				// Example: a message ID "0:1%2" encodes to "0%3A1%252".
				encMsgId = URLEncoder.encode(messageId, "utf-8");
			} catch (UnsupportedEncodingException e) { encMsgId = null; }

			String urlParam = this.getResString(R.string.push_notification_url_param);
			// Example: with a param resource "src=push", fcmParam becomes
			// "src=push&fcmid=0%3A1%252"; with an empty resource it is just "fcmid=0%3A1%252".
			String fcmParam = (!urlParam.isEmpty()) ? urlParam.concat("&fcmid=").concat(encMsgId) : "fcmid=".concat(encMsgId);

			// handle the URL separately (add the fcmid)
			Log.d(TAG, ANAME + ".message.url: " + url);
			url = Common.addUrlParam(url, fcmParam);
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
		}

		NotificationCompat.Builder nBuilder =  new NotificationCompat.Builder(this, this.notificationChannelId)
				.setContentTitle((this.getResString(R.string.push_notifications_default_title).length() == 0)
						? this.getResources().getString(R.string.app_name)
						: this.getResString(R.string.push_notifications_default_title)
				).setContentText(messageBody)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.custom_app_icon_small))
				.setAutoCancel(this.getResBool(R.bool.push_notifications_autocancel))
				.setColor(this.getResColor(R.color.notificationPushColor))
				.setContentIntent(contentIntent)
		;

		String notificationId = this.getResString(R.string.app_package);
		// The ID is derived from the constant package string, so it is the same every time and
		// each notification replaces the one before it.
		int notifyID = notificationId.hashCode();
		Notification notification = nBuilder.build();

		Log.d(TAG, ANAME + ".notify id=[" + notifyID + "]");
		notificationManager.notify(notifyID, notification);
	}

	private void saveMessage(String text) {
		SharedPreferences prefs = this.getSharedPreferences("push", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Latest.msg", text);
		// Stored as milliseconds since the epoch. "Latest.shown" is reset to false, so each new
		// message counts as unseen.
		editor.putLong("Latest.date", new Date().getTime());
		editor.putBoolean("Latest.shown", false);
		editor.commit();
	}

	/* GETTER shorthand methods from resources */
	private String getResString(int id)   { return this.getResources().getString(id);   }
	private boolean getResBool(int id)    { return this.getResources().getBoolean(id);  }
	private int getResColor(int id)       { return this.getResources().getColor(id);    }

	// creates the notification manager and channel once
	private void setUpNotifications() {
		// Keeps the manager and channel setup to a single run per service instance.
		if (null != notificationManager) { return; }

		Log.d(TAG, ANAME + ".setUpNotifications");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; on older versions NotificationCompat
		// ignores the builder's channel ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			CharSequence name = getString(R.string.app_name);
			String description = getString(R.string.app_name).concat(" notification channel 01");
			// default importance: a lower one would mute the vibration and lights set below
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
			mChannel.setDescription(description);
			mChannel.enableLights(true);        // attibutes of the channel notification

			// Configure the notification channel.
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			// The array alternates off and on durations in milliseconds, starting with a 100 ms
			// wait before the first vibration.
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			// Once a channel exists, creating it again with the same ID does not change its
			// importance, lights or vibration.
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Called when a new registration token is generated; only logs it.
	 */
	@Override
	public void onNewToken(String token) {
		// The token is not stored here; FcmHelper.register reads the current token on demand and
		// compares it with the stored one.
		Log.i(TAG, ANAME + ".newToken: " + token);
	}
}
