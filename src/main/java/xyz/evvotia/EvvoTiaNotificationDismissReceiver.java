package xyz.evvotia;

import notifications.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs on each dismiss broadcast, which the notification's delete intent sends when it is swiped
 * away.
 */
public final class EvvoTiaNotificationDismissReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A dismissed notification stops the tone that it started.
		NotificationHelper.INSTANCE.stopTone();
	}
}
