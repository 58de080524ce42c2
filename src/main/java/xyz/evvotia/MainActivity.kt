/*
 * Hosts the Flutter UI and connects Dart code to native tone and notification handling.
 * configureFlutterEngine adds a plugin and a method channel, and handleMethodCall routes that
 * channel's calls to NotificationHelper to play, stop and preview tones and to read or store the
 * chosen sound and duration. onCreate registers every notification channel the messaging service
 * may post to. Each lifecycle entry point (create, new intent, resume, destroy) stops any playing
 * tone, so bringing the app forward silences an alert.
 */
package xyz.evvotia

import notifications.NotificationHelper
import notifications.ToneResources

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import taltelor.TalteLorPlugin

class MainActivity : FlutterActivity() {

    /**
     * Dart code must open a MethodChannel with exactly this name to reach handleMethodCall.
     */
    private val methodChannelName = "xyz.evvotia/ringtone_tone"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.plugins.add(TalteLorPlugin())

        // Flutter delivers calls on this channel on the main thread.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
            .setMethodCallHandler { call, result ->
                handleMethodCall(call, result)
            }
    }

    /**
     * Every branch answers exactly once through result; an unrecognised method name gets
     * notImplemented, which the Dart side receives as a missing-plugin error.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "playTone" -> {
                // Defaults are type "message" and 30000 ms; soundKey is passed on as null when
                // absent.
                val type = call.argument<String>("type") ?: "message"
                // Here the duration is in milliseconds, but setSelectedSound takes seconds; a
                // value that is not an Int throws ClassCastException.
                val durationMs = call.argument<Int>("duration") ?: 30000
                val soundKey = call.argument<String>("soundKey")
                NotificationHelper.playTone(applicationContext, type, durationMs.toLong(), soundKey, false)
                result.success(true)
            }
            "stopTone" -> {
                NotificationHelper.stopTone()
                result.success(true)
            }
            "previewTone" -> {
                // Preview always uses type "message", defaults to urgent_siren for 3500 ms, and is
                // the only call in this code that passes true as the last playTone argument.
                val soundKey = call.argument<String>("soundKey") ?: "urgent_siren"
                val durationMs = call.argument<Int>("duration") ?: 3500
                NotificationHelper.playTone(applicationContext, "message", durationMs.toLong(), soundKey, true)
                result.success(true)
            }
            "getAvailableSounds" -> {
                // Each entry has id, name, description, category and badge; the ids are eight of
                // the nine sound keys that get a chat channel in createNotificationChannels, with
                // general_notification left out.
                val options = listOf(
                    mapOf("id" to "urgent_siren", "name" to "Urgent Siren Loop", "description" to "Continuous loud loop for critical support chats", "category" to "Urgent / Alarm", "badge" to "Loud"),
                    mapOf("id" to "cash_register", "name" to "Cash Register (Cha-Ching)", "description" to "Pleasant double-bell payment sound", "category" to "Business", "badge" to "Popular"),
                    mapOf("id" to "telegram_chime", "name" to "Telegram Chime", "description" to "Crisp double-tone modern messenger chime", "category" to "Messenger", "badge" to "Classic"),
                    mapOf("id" to "digital_radar", "name" to "Digital Radar Pulse", "description" to "Futuristic multi-pulse sonar alert", "category" to "Modern Tech", "badge" to "Crisp"),
                    mapOf("id" to "crystal_bell", "name" to "Crystal Bell", "description" to "Gentle harmonic wind chime marimba melody", "category" to "Gentle", "badge" to "Soft"),
                    mapOf("id" to "subtle_ping", "name" to "Subtle Ping", "description" to "Minimalist single notification pop", "category" to "Minimal", "badge" to "Quiet"),
                    mapOf("id" to "urgent_alert", "name" to "Urgent Alert Pulse", "description" to "Multi-frequency rapid alert beacon", "category" to "Urgent", "badge" to "Alert"),
                    mapOf("id" to "visitor_chime", "name" to "Visitor Arrival Chime", "description" to "Sonar chime for incoming visitor radar", "category" to "Visitors", "badge" to "Chime")
                )
                result.success(options)
            }
            "getSelectedSound" -> {
                // durationSec is reported in seconds, the unit the messaging service multiplies by
                // 1000.
                val prefs = mapOf(
                    "soundKey" to NotificationHelper.getSelectedSoundKey(applicationContext),
                    "durationSec" to NotificationHelper.getDurationSec(applicationContext)
                )
                result.success(prefs)
            }
            "setSelectedSound" -> {
                // Defaults are urgent_siren and 30 s; both values are stored before replying, and
                // later pushes read them.
                val soundKey = call.argument<String>("soundKey") ?: "urgent_siren"
                val durationSec = call.argument<Int>("durationSec") ?: 30
                NotificationHelper.setSelectedSoundKey(applicationContext, soundKey)
                NotificationHelper.setDurationSec(applicationContext, durationSec)
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Builds thirteen channels and registers them in one call. A channel's sound, vibration and
     * lights are fixed once it exists, and posting again with the same id leaves them unchanged.
     * That is why each tone has its own chat channel id rather than one channel whose sound is
     * swapped.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Shared by every channel: alarm usage with FLAG_AUDIBILITY_ENFORCED.
        val attributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
            .build()

        val defaultSoundUri = Uri.parse("android.resource://$packageName/${ToneResources.urgent_alert}")
        val chatSoundUri = Uri.parse("android.resource://$packageName/${ToneResources.urgent_siren}")
        val visitorSoundUri = Uri.parse("android.resource://$packageName/${ToneResources.visitor_chime}")
        val generalSoundUri = Uri.parse("android.resource://$packageName/${ToneResources.general_notification}")

        // Urgent chat notifications channel
        val urgentChannel = NotificationChannel(
            "urgent_chat_notifications",
            "Urgent Chat Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Urgent alerts for new incoming visitor chats"
            enableLights(true)
            lightColor = Color.rgb(255, 140, 0)  // Orange
            enableVibration(true)
            // Timings in ms start with a 0 delay and then alternate on and off: four 500 ms buzzes
            // separated by 250 ms pauses.
            vibrationPattern = longArrayOf(0, 500, 250, 500, 250, 500, 250, 500)
            setSound(defaultSoundUri, attributes)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Chat notifications channel
        val chatChannel = NotificationChannel(
            "chat_notifications",
            "Chat Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Live chat messages from visitors and clients"
            enableLights(true)
            lightColor = Color.GREEN
            enableVibration(true)
            // Three 400 ms buzzes with 200 ms gaps.
            vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
            setSound(chatSoundUri, attributes)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Visitor activity channel
        val visitorChannel = NotificationChannel(
            "visitor_notifications",
            "Visitor Activity",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New visitor arrival and live tracking activity"
            enableLights(true)
            lightColor = Color.CYAN
            enableVibration(true)
            // Two 300 ms buzzes with a 150 ms gap.
            vibrationPattern = longArrayOf(0, 300, 150, 300)
            setSound(visitorSoundUri, attributes)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // General notifications channel
        val generalChannel = NotificationChannel(
            "general_notifications",
            "General Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "System announcements and general updates"
            enableLights(true)
            lightColor = Color.BLUE
            // Vibration is on with the default pattern; unlike the other channels this one has
            // DEFAULT importance and sets no lock-screen visibility.
            enableVibration(true)
            setSound(generalSoundUri, attributes)
            setShowBadge(true)
        }

        // Create a separate chat channel for each notification sound
        val soundKeys = listOf(
            "urgent_siren" to ToneResources.urgent_siren,
            "cash_register" to ToneResources.cash_register,
            "telegram_chime" to ToneResources.telegram_chime,
            "digital_radar" to ToneResources.digital_radar,
            "crystal_bell" to ToneResources.crystal_bell,
            "subtle_ping" to ToneResources.subtle_ping,
            "urgent_alert" to ToneResources.urgent_alert,
            "visitor_chime" to ToneResources.visitor_chime,
            "general_notification" to ToneResources.general_notification
        )

        // For example "urgent_siren" yields channel id "chat_notifications_urgent_siren" named
        // "Chat Messages (urgent_siren)"; these are the ids the messaging service builds from the
        // stored sound key.
        val fcmChannels = soundKeys.map { (key, resId) ->
            val soundUri = Uri.parse("android.resource://$packageName/$resId")
            NotificationChannel(
                "chat_notifications_$key",
                "Chat Messages ($key)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Live chat messages with $key tone"
                enableLights(true)
                lightColor = Color.GREEN
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
                setSound(soundUri, attributes)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        }

        // Four fixed channels plus nine per-key ones, thirteen in all.
        val allChannels = mutableListOf<NotificationChannel>()
        allChannels.add(urgentChannel)
        allChannels.add(chatChannel)
        allChannels.add(visitorChannel)
        allChannels.add(generalChannel)
        allChannels.addAll(fcmChannels)

        // Registering existing ids again on every launch is allowed and does not reset their sound
        // or vibration.
        manager.createNotificationChannels(allChannels)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels must exist before the messaging service posts to them; stopping the tone
        // silences an alert that launched the app.
        createNotificationChannels()
        NotificationHelper.stopTone()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the tapped notification's intent with its copied data
        // extras.
        setIntent(intent)
        // Stop the sound loop immediately when MainActivity is brought to the front
        NotificationHelper.stopTone()
    }

    override fun onResume() {
        super.onResume()
        // Covers returning to the app without a new intent, such as from the recents screen.
        NotificationHelper.stopTone()
    }

    override fun onDestroy() {
        // The tone is stopped before the activity is torn down.
        NotificationHelper.stopTone()
        super.onDestroy()
    }
}
