/*
 * Turns each incoming Firebase message into a ringing tone and a system notification.
 * onMessageReceived works out the message type, title and body from the notification payload or
 * the data map. It starts a tone through NotificationHelper using the stored sound key and
 * duration, then hands everything to showNotification. showNotification picks a channel, colour
 * and sound by message class, builds content and delete PendingIntents, and posts the
 * notification. Chat channel ids here must match the ones MainActivity creates, since a channel's
 * sound is fixed once the channel exists.
 */
package xyz.evvotia

import notifications.NotificationHelper
import notifications.NotificationResources
import notifications.ToneResources

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EvvoTiaFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        // A missing type defaults to "message", which is in the incoming list, so untyped data
        // messages are handled as chat.
        val type = data["type"] ?: "message"

        // The notification payload wins over the data map, which wins over the fixed text.
        val notificationTitle = remoteMessage.notification?.title
            ?: data["title"]
            ?: "Live Customer Support"

        val notificationBody = remoteMessage.notification?.body
            ?: data["body"]
            ?: "New incoming message"

        val isIncomingMsg = type in listOf(
            "support_message",
            "chat_message",
            "urgent_chat",
            "new_conversation",
            "message",
            "reply"
        )

        val soundKey = NotificationHelper.getSelectedSoundKey(applicationContext)

        val durationSec = NotificationHelper.getDurationSec(applicationContext)
        // Converts the stored seconds to milliseconds, e.g. 30 becomes 30000 ms; only chat types
        // use this value.
        val durationMs = (durationSec * 1000).toLong()

        if (isIncomingMsg) {
            NotificationHelper.playTone(
                applicationContext,
                type,
                durationMs,
                soundKey,
                false
            )
        } else {
            // Non-chat types always ring for a fixed 3000 ms, whatever duration is stored.
            NotificationHelper.playTone(
                applicationContext,
                type,
                3000L,
                soundKey,
                false
            )
        }

        // Build the system notification
        showNotification(remoteMessage, notificationTitle, notificationBody, type, isIncomingMsg, soundKey)
    }

    private fun showNotification(
        remoteMessage: RemoteMessage,
        title: String,
        body: String,
        type: String,
        isIncomingMsg: Boolean,
        soundKey: String
    ) {
        val data = remoteMessage.data
        val actualSoundKey = soundKey.ifEmpty { NotificationHelper.getSelectedSoundKey(this) }
        val isVisitorActivity = type == "new_visitor" || type == "visitor_online" || type == "tracking"

        // The chat channel id carries the sound key, e.g. "cash_register" becomes
        // "chat_notifications_cash_register", one of the per-key channels MainActivity creates.
        val channelId = when {
            isIncomingMsg -> "chat_notifications_$actualSoundKey"
            isVisitorActivity -> "visitor_notifications"
            else -> "general_notifications"
        }

        val smallIconResId = NotificationResources.ic_notification
        val colorArgb = when {
            isIncomingMsg -> Color.rgb(0, 230, 118)  // Neon Green
            isVisitorActivity -> Color.rgb(0, 229, 255)  // Cyan
            else -> Color.rgb(33, 150, 243)  // Blue
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Every data pair is copied as an extra so the app can read the message when opened;
            // CLEAR_TOP with SINGLE_TOP delivers it to an already running MainActivity through
            // onNewIntent, which stops the tone.
            for (key in data.keys) {
                putExtra(key, data[key])
            }
            putExtra("notification_clicked", true)
            action = "FLUTTER_NOTIFICATION_CLICK"
        }

        // The request code is the clock truncated to Int, so each notification gets its own
        // PendingIntent instead of overwriting an earlier one's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val deleteIntent = Intent(this, EvvoTiaNotificationDismissReceiver::class.java)
        val deletePendingIntent = PendingIntent.getBroadcast(
            this,
            (System.currentTimeMillis() + 1).toInt(),
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val specificSoundResId = if (isIncomingMsg) {
            NotificationHelper.getSoundResId(this, actualSoundKey)
        } else {
            if (isVisitorActivity) ToneResources.visitor_chime else ToneResources.general_notification
        }

        // On Android 8 and later the channel's sound is used and this per-notification sound is
        // ignored; it only takes effect on older versions.
        val androidNotificationSoundUri = Uri.parse("android.resource://${packageName}/$specificSoundResId")

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(smallIconResId)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(if (isIncomingMsg) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            .setColor(colorArgb)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setSound(androidNotificationSoundUri)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        if (isIncomingMsg) {
            builder.setFullScreenIntent(pendingIntent, true)
        }

        val notification = builder.build()
        if (isIncomingMsg) {
            // FLAG_INSISTENT repeats the notification sound until the notification is handled
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Messages sharing a conversation_id hash to the same id, so a new one replaces the
        // earlier notification; without that key the truncated clock gives a fresh id.
        val notificationId = data["conversation_id"]?.hashCode() ?: System.currentTimeMillis().toInt()
        manager.notify(notificationId, notification)
    }
}
