/*
 * Shows messages to the user: two status-bar notifications, two long toasts and a blocking alert
 * dialog. Each notification is posted under its own fixed ID, so posting it again replaces the
 * earlier one. The network notice goes through a shared helper that builds an error-icon
 * notification whose tap fires an intent with a given action. The registration notice builds its
 * own notification, which opens the registration activity.
 */
package com.valnotro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.galbenor.safeplayapp.R;
import com.valnotro.user.YogiUserRegActivity;

public class Notifier {
	
	public final static String NETWORK_NEEDED_TITLE = "Network connectivity needed";
	public final static String APPLICATION_ERROR_TITLE = "Application error";
	public final static String SDCARD_NOT_WRITABLE_MSG = "Unable to write to SD card, make sure your device is not shared via USB mass storage";
	/**
	 * Distinct IDs keep the network and registration notifications from replacing each other,
	 * while notify with an ID already on screen updates that entry.
	 */
	private static final int NETWORK_UNAVAILABLE_NOTIF_ID = 4;
	private static final int DEVICE_REG_NEEDED_NOTIF_ID = 5;
	
	public static void sendNetworkNeededNotification(Context ctx) {
		// Tapping this notification opens the system settings screen through the
		// Settings.ACTION_SETTINGS action.
		sendNotification(ctx,"Network access needed", "No network connectivity", "Please turn on network", Settings.ACTION_SETTINGS, NETWORK_UNAVAILABLE_NOTIF_ID);
	}
	
	public static void sendSDCardUnavailableNotification(Context ctx) {
		Toast.makeText(ctx, "Unable to open child selection. Please check if the device can access the SD card", Toast.LENGTH_LONG).show();
	}
	
	public static void sendDeviceRegistrationNotification(Context ctx) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set the icon, scrolling text and timestamp
		int icon = R.drawable.account_off;
		CharSequence tickerText = "Device Registration needed";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = "device registration needed";
		CharSequence contentText = "Select to register your device with Valnotro";
		Intent targetIntent = new Intent(ctx, YogiUserRegActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, targetIntent, 0);

		notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);

		// Removes the notification from the bar once the user taps it; the one built by
		// sendNotification has no such flag and stays until it is cleared.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Send the notification.
		mNotificationManager.notify(DEVICE_REG_NEEDED_NOTIF_ID, notification);

	}

	public static void sendApplicationSetupIssueNotification(Context ctx) {
		Toast.makeText(ctx, "Error, please try restarting your application", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * The intent carries only an action, so the system picks whichever activity handles it;
	 * request code 0 and no flags go to PendingIntent.getActivity.
	 */
	private static void sendNotification(Context ctx, String tickerText, String title, String content, String pendingIntentAction, int notificationId) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set the icon, scrolling text and timestamp
		int icon = android.R.drawable.stat_notify_error;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent(pendingIntentAction);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		notification.setLatestEventInfo(ctx, title, content, contentIntent);
		mNotificationManager.notify(notificationId, notification);
	}
	
	public static Dialog createAlertDialog(final Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so Back can't dismiss it; the only way out is OK, which finishes the
		// whole activity.
		builder.setCancelable(false);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.finish();
			}
		});

		// show creates the dialog's views, so the message TextView can only be found and centered
		// after this call.
		Dialog dialog = builder.show();
		((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		return dialog;
	}

}
