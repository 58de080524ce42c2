/*
 * Exercises the voice channel's speech calls on a fresh activity for each test. Each instance
 * first imports a 180 Hz tone as the voice "Nora". It also hooks the shadow audio track, so every
 * buffer written to it is kept. Previews are compared by the bytes the player received. Shares are
 * compared by the intent the activity started and by the file its stream URI points at. The
 * tear-down closes the voice database and clears FileProvider's cached roots, because both outlive
 * a test while the files folder does not.
 */
package xyz.evvotia

import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import app.voice.VoiceCloneTts
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every buffer handed to an AudioTrack, in order; preview clears it before each call.
     */
    private val chunks = mutableListOf<ByteArray>()
    /**
     * The last track that received data, kept so a test can read its play state.
     */
    private var track: AudioTrack? = null

    init {
        val source = File(activity.cacheDir, "nora.wav").also { writeWav(it, sinePcm(180.0, 16000, 1, 2.0), 16000, 1) }
        // Awaited so the voice row and its stored WAV exist before any test speaks.
        activity.call(VOICE_CHANNEL, "importAudioVoice", mapOf("name" to "Nora", "filePath" to source.path)).await()
        ShadowAudioTrack.addAudioDataListener { audioTrack, audioData, _ ->
            track = audioTrack
            chunks.add(audioData)
        }
    }

    @After
    fun tearDown() {
        resetVoiceDatabase()
        forgetFileProviderRoots()
    }

    /** What previewSpeech streamed to the speaker before it answered. */
    private fun preview(voiceName: String): ByteArray {
        chunks.clear()
        val reply = activity.call(VOICE_CHANNEL, "previewSpeech", mapOf("text" to "hello there friend", "voiceName" to voiceName, "pitch" to 1.2, "rate" to 0.9))
        assertEquals(true, reply.await().value)
        // The reply is awaited first, so chunks holds everything written before the answer; every
        // chunk but the last must be 1600 bytes.
        assertTrue(chunks.dropLast(1).all { it.size == 1600 })
        return ByteArrayOutputStream().apply { chunks.forEach { write(it) } }.toByteArray()
    }

    private fun share(target: String?): Intent {
        val arguments = mapOf("text" to "see you soon", "voiceName" to "Nora", "target" to target)
        assertEquals(true, activity.call(VOICE_CHANNEL, "shareSpeech", arguments).await().value)
        return shadowOf(activity.application).nextStartedActivity
    }

    private fun Intent.stream() = getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun previewStreamsSpeechInTheStoredVoice() {
        val speech = preview("Nora")
        // More than 16000 bytes and not all zero, so audible audio was played rather than a short
        // or silent buffer.
        assertTrue(speech.size > 16000 && speech.any { it != 0.toByte() })
        // A "cloned_" prefix on the name must resolve to the same stored voice and give identical
        // bytes.
        assertArrayEquals(speech, preview("cloned_Nora"))

        // A lower voice says the same text more slowly, and to its end.
        val low = File(activity.cacheDir, "otto.wav").also { writeWav(it, sinePcm(100.0, 16000, 1, 2.0), 16000, 1) }
        activity.call(VOICE_CHANNEL, "importAudioVoice", mapOf("name" to "Otto", "filePath" to low.path)).await()
        assertTrue(preview("Otto").size > speech.size)

        // A name with no stored voice still yields audible speech, but speech that differs from
        // Nora's.
        val stranger = preview("Nobody")
        assertTrue(stranger.any { it != 0.toByte() })
        assertFalse(stranger.contentEquals(speech))
    }

    @Test
    fun speechSamplesAreReadAtTheirOwnRate() {
        val tts = VoiceCloneTts(activity)
        // The same 150 Hz tone is written at 16 kHz and at 24 kHz; the two mean pitches must agree
        // within 1 Hz. Read at a fixed 16 kHz, the 24 kHz file would show 150 × 16000 / 24000 =
        // 100 Hz.
        val (at16k, at24k) = listOf(16000, 24000).map { rate ->
            val wav = File(activity.cacheDir, "a$rate.wav").also { writeWav(it, sinePcm(150.0, rate, 1, 2.0), rate, 1) }
            tts.createVoiceProfile(wav.path, "A$rate").meanF0
        }
        assertEquals(at16k, at24k, 1f)
    }

    @Test
    fun stopPreviewPausesThePlayer() {
        preview("Nora")
        // Answered after a full preview; the track that played it must then be paused.
        assertEquals(true, activity.call(VOICE_CHANNEL, "stopPreview").await().value)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track!!.playState)
    }

    @Test
    fun speechCallsWithoutTextOrVoiceAreArgErrors() {
        for (method in listOf("previewSpeech", "shareSpeech")) {
            // Missing text, then missing voiceName, must each end in ARG_ERROR on both calls.
            assertEquals("ARG_ERROR", activity.call(VOICE_CHANNEL, method, mapOf("voiceName" to "Nora")).await().errorCode)
            assertEquals("ARG_ERROR", activity.call(VOICE_CHANNEL, method, mapOf("text" to "hi")).await().errorCode)
        }
    }

    @Test
    fun sharedSpeechGoesToTheTargetAppAsOgg() {
        // target picks the package that receives the send intent; the read-grant flag lets that
        // app open the provider URI.
        val whatsapp = share("whatsapp")
        assertEquals(Intent.ACTION_SEND, whatsapp.action)
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals("audio/ogg", whatsapp.type)
        assertTrue(whatsapp.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = whatsapp.stream()
        // The audio is served through the app's own FileProvider authority, as an .ogg file longer
        // than 16000 bytes.
        assertEquals("xyz.evvotia.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(".ogg"))
        assertTrue(read(uri).size > 16000)

        assertEquals("org.telegram.messenger", share("telegram").`package`)

        // With no target, the send intent is wrapped in a system chooser.
        val chooser = share(null)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun speechIsSharedAsWavWhereThePlatformCannotMakeOpus() {
        // Registers an Opus encoder whose work throws, so the share must fall back to a WAV file
        // whose header starts with RIFF.
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> throw IllegalStateException("no Opus encoder") })
        val send = share("whatsapp")
        assertEquals("audio/wav", send.type)
        assertEquals("RIFF", String(read(send.stream()), 0, 4))
    }
}
