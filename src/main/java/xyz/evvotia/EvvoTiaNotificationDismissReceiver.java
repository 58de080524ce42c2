package xyz.evvotia;

import notification.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs on each dismiss broadcast. NotificationHelper.instance must already be set, or this throws
 * NullPointerException.
 */
public final class EvvoTiaNotificationDismissReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Notify the NotificationHelper singleton that the notification has been
		// dismissed.
		NotificationHelper.instance.dismiss();
	}
}
