/*
 * Robolectric tests that feed pushes into the messaging service and inspect the notifications
 * posted and the tone played. tonesPlayable runs before each test. push builds the bundle that a
 * Firebase delivery carries, and posted reads back what the notification manager holds.
 */
package xyz.evvotia

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * Property initializers run in order, so the activity's setup, which creates the notification
     * channels, happens before the service is built.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val manager = activity.getSystemService(NotificationManager::class.java)!!
    private val service = Robolectric.buildService(EvvoTiaFirebaseMessagingService::class.java).get()

    @Before
    fun setUp() = tonesPlayable()

    /** A push as Firebase hands it over: data pairs, and a notification payload when title is given. */
    private fun push(data: Map<String, String>, title: String? = null, body: String? = null) {
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key, value) }
        if (title != null) {
            // Setting gcm.n.e to 1 marks the bundle as carrying a notification payload, whose
            // title and body follow.
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.n.title", title)
            bundle.putString("gcm.n.body", body)
        }
        service.onMessageReceived(RemoteMessage(bundle))
    }

    private fun posted() = shadowOf(manager).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun chatMessageAlertsOnTheSelectedSoundsChannelForTheStoredDuration() {
        // Stores the selection through the tone method channel before the push, so the service
        // reads back telegram_chime and 4 seconds.
        activity.call(TONE_CHANNEL, "setSelectedSound", mapOf("soundKey" to "telegram_chime", "durationSec" to 4)).await()
        push(mapOf("type" to "chat_message", "conversation_id" to "c1"), "Anna", "Is anyone there?")

        val notification = posted().single()
        // Chat messages go to the channel named after the selected sound key.
        assertEquals("chat_notifications_telegram_chime", notification.channelId)
        assertEquals("Anna", notification.title())
        assertEquals("Is anyone there?", notification.text())
        // The insistent flag repeats the sound until the notification is handled, and chat
        // messages also carry a full-screen intent.
        assertTrue(notification.flags and Notification.FLAG_INSISTENT != 0)
        assertNotNull(notification.fullScreenIntent)
        // Tapping reopens MainActivity with the conversation id and a clicked marker.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("c1", tap.getStringExtra("conversation_id"))
        assertTrue(tap.getBooleanExtra("notification_clicked", false))

        // The 4 stored seconds become a 4000 ms tone.
        assertTonePlaysFor(tone(R.raw.telegram_chime), 4000)
    }

    @Test
    fun otherTypesTakeTheirTextFromDataAndRingForThreeSeconds() {
        // Without a notification payload, the title and body come from the data pairs.
        push(mapOf("type" to "new_visitor", "title" to "New visitor", "body" to "Someone is on /pricing"))
        val visitor = posted().single()
        assertEquals("visitor_notifications", visitor.channelId)
        assertEquals("New visitor", visitor.title())
        assertEquals("Someone is on /pricing", visitor.text())
        assertEquals(0, visitor.flags and Notification.FLAG_INSISTENT)
        assertNull(visitor.fullScreenIntent)
        // No sound was selected in this test, so the default urgent_siren rings.
        assertTonePlaysFor(tone(R.raw.urgent_siren), 3000)

        push(mapOf("type" to "system_update", "conversation_id" to "u1"))
        // The system_update push lands on the general channel, alongside the visitor notification
        // that is still posted.
        assertEquals("general_notifications", posted().single { it.channelId != "visitor_notifications" }.channelId)
    }

    @Test
    fun pushWithoutPayloadOrTypeIsAMessageWithTheFixedText() {
        // An empty push is handled as a chat message, with the fixed title and text on the default
        // sound's chat channel.
        push(emptyMap())
        val notification = posted().single()
        assertEquals("chat_notifications_urgent_siren", notification.channelId)
        assertEquals("Live Customer Support", notification.title())
        assertEquals("New incoming message", notification.text())
        assertEquals(tone(R.raw.urgent_siren), playingTone())
    }

    @Test
    fun oneConversationKeepsOneNotification() {
        // Two pushes with the same conversation id share one notification, which ends up showing
        // only the second text.
        push(mapOf("conversation_id" to "c7", "body" to "first"))
        push(mapOf("conversation_id" to "c7", "body" to "second"))
        assertEquals(listOf("second"), posted().map { it.text() })

        push(mapOf("body" to "third"))
        // The clock moves 1 ms between the two pushes that have no conversation id. Each of them
        // then stands as its own notification, which with the c7 one makes three.
        ShadowLooper.idleMainLooper(1, MILLISECONDS)
        push(mapOf("body" to "fourth"))
        assertEquals(3, posted().size)
    }

    @Test
    fun swipingTheNotificationAwayStopsTheTone() {
        push(mapOf("type" to "support_message"), "Support", "Help please")
        assertNotNull(playingTone())
        // Sending the delete intent, as a swipe would, and then idling the looper delivers it,
        // after which the tone has stopped.
        posted().single().deleteIntent.send()
        ShadowLooper.idleMainLooper()
        assertNull(playingTone())
    }
}
