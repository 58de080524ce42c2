/*
 * Drives the tone channel through the activity's engine and uses reflection to see which raw
 * resource the notification helper's shared media player is playing. Each test gets its own
 * activity from a kept controller, so lifecycle steps such as pause, new intent and destroy can be
 * replayed. tonesPlayable runs first, so the shadow player prepares every tone at once.
 */
package xyz.evvotia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TonesTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @Before
    fun setUp() = tonesPlayable()

    @Test
    fun playToneLoopsUntilItsDurationHasPassed() {
        // A duration of 2000 ms: the tone must still play at 1999 ms on the main looper clock and
        // be stopped at 2000 ms.
        activity.call(TONE_CHANNEL, "playTone", mapOf("type" to "message", "duration" to 2000, "soundKey" to "cash_register")).await()
        assertTonePlaysFor(tone(R.raw.cash_register), 2000)

        // Without a soundKey the stored one plays.
        activity.call(TONE_CHANNEL, "setSelectedSound", mapOf("soundKey" to "subtle_ping", "durationSec" to 5)).await()
        // Only a duration is given, so the key saved by setSelectedSound, subtle_ping, is the one
        // played.
        activity.call(TONE_CHANNEL, "playTone", mapOf("duration" to 1000)).await()
        assertEquals(tone(R.raw.subtle_ping), playingTone())
    }

    @Test
    fun previewPlaysForItsDefaultDurationAndStopToneStops() {
        // With no duration, the preview stops on its own after 3500 ms.
        activity.call(TONE_CHANNEL, "previewTone", mapOf("soundKey" to "crystal_bell")).await()
        assertTonePlaysFor(tone(R.raw.crystal_bell), 3500)

        activity.call(TONE_CHANNEL, "previewTone", mapOf("soundKey" to "digital_radar", "duration" to 60000)).await()
        assertEquals(tone(R.raw.digital_radar), playingTone())
        assertEquals(true, activity.call(TONE_CHANNEL, "stopTone").await().value)
        assertNull(playingTone())
    }

    @Test
    fun everyOfferedSoundHasItsChatChannel() {
        val manager = activity.getSystemService(android.app.NotificationManager::class.java)!!
        // Each offered sound is a map with an id. Eight are expected, and each needs a
        // notification channel named chat_notifications_ plus that id.
        val ids = (activity.call(TONE_CHANNEL, "getAvailableSounds").await().value as List<*>).map { (it as Map<*, *>)["id"] }
        assertEquals(8, ids.size)
        ids.forEach { assertTrue("$it", manager.getNotificationChannel("chat_notifications_$it") != null) }
    }

    @Test
    fun selectedSoundIsStoredAndReadBackAfterARestart() {
        // Nothing is stored yet, so the defaults come back.
        assertEquals(mapOf("soundKey" to "urgent_siren", "durationSec" to 30), activity.call(TONE_CHANNEL, "getSelectedSound").await().value)
        activity.call(TONE_CHANNEL, "setSelectedSound", mapOf("soundKey" to "crystal_bell", "durationSec" to 12)).await()
        // Destroying the first activity and building a new one shows that the choice is kept
        // outside the activity.
        controller.pause().stop().destroy()

        val relaunched = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(mapOf("soundKey" to "crystal_bell", "durationSec" to 12), relaunched.call(TONE_CHANNEL, "getSelectedSound").await().value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(activity.call(TONE_CHANNEL, "vibrate").await().notImplemented)
    }

    @Test
    fun openingTheActivityAgainStopsTheTone() {
        activity.call(TONE_CHANNEL, "playTone", mapOf("duration" to 60000)).await()
        // A new intent, and also a pause followed by a resume, must each silence a tone that would
        // otherwise run for 60 seconds.
        controller.newIntent(android.content.Intent(activity, MainActivity::class.java))
        assertNull(playingTone())

        activity.call(TONE_CHANNEL, "playTone", mapOf("duration" to 60000)).await()
        controller.pause().resume()
        assertNull(playingTone())
    }
}
