/*
 * Launches the app's launcher activity under Robolectric and checks what its setup leaves behind:
 * the notification channels, and the answers on the tone and voice method channels.
 */
package xyz.evvotia

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchCreatesChannelsAndOpensBothMethodChannels() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val keys = listOf("urgent_siren", "cash_register", "telegram_chime", "digital_radar", "crystal_bell",
            "subtle_ping", "urgent_alert", "visitor_chime", "general_notification")
        // Expects four fixed channels plus one chat channel per tone key. Both sides are sorted,
        // so the order of creation does not matter.
        assertEquals(
            (listOf("urgent_chat_notifications", "chat_notifications", "visitor_notifications", "general_notifications") +
                keys.map { "chat_notifications_$it" }).sorted(),
            manager.notificationChannels.map { it.id }.sorted()
        )
        // getAvailableSounds is expected to answer a list of eight entries.
        assertEquals(8, (activity.call(TONE_CHANNEL, "getAvailableSounds").await().value as List<*>).size)
        // With nothing stored in the voice database, getVoices answers an empty list.
        assertEquals(emptyList<Any>(), activity.call(VOICE_CHANNEL, "getVoices").await().value)
    }
}
