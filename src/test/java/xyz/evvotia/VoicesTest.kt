/*
 * Covers voice creation on the voice channel: recording from the shadow microphone, importing WAV
 * or compressed files, picking a file through the system chooser, listing and deleting. Each saved
 * voice is checked in two places. One is a canonical WAV under the files folder's cloned_voices
 * directory, parsed by Wav. The other is a Room row read off the main thread. Source audio is a
 * sine tone, so counting rising zero crossings confirms that resampling kept both the tone's pitch
 * and its length. The voice database is closed after each test, so the next activity opens its
 * own.
 */
package xyz.evvotia

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.media.MediaFormat
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import xyz.evvotia.voice.data.VoiceDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class VoicesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() = resetVoiceDatabase()

    /**
     * Stored names have spaces and dots turned to underscores; for example, "Anna B." becomes
     * Anna_B_.wav.
     */
    private fun stored(name: String) = File(activity.filesDir, "cloned_voices/$name.wav")

    /**
     * Room rejects queries on the main thread, so the lookup runs on a worker thread.
     */
    private fun row(name: String) = offMain { VoiceDatabase.getInstance(activity).voiceDao().getByName(name) }

    private fun voices() = (activity.call(VOICE_CHANNEL, "getVoices").await().value as List<*>).map { it as Map<*, *> }

    /**
     * A 2 second, 300 Hz tone, so a faithful import keeps about 600 rising zero crossings whatever
     * the source rate.
     */
    private fun sourceWav(name: String, sampleRate: Int, channels: Int) =
        File(activity.cacheDir, name).also { writeWav(it, sinePcm(300.0, sampleRate, channels, 2.0), sampleRate, channels) }

    private fun import(name: String, file: File) =
        activity.call(VOICE_CHANNEL, "importAudioVoice", mapOf("name" to name, "filePath" to file.path)).await()

    @Test
    fun permissionIsCheckedAndAskedOfTheActivity() {
        // Not granted at the start; requestPermission must ask the activity for exactly
        // RECORD_AUDIO.
        assertEquals(false, activity.call(VOICE_CHANNEL, "checkPermission").await().value)
        activity.call(VOICE_CHANNEL, "requestPermission").await()
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        assertEquals(true, activity.call(VOICE_CHANNEL, "checkPermission").await().value)
    }

    @Test
    fun recordingStoresFiveSecondsOfTheMicrophoneAndOneRowPerName() {
        val tone = sinePcm(200.0, 16000, 1, 6.0)
        // Serves the 6 second tone in order, with position counting the shorts already handed out.
        // A recording of up to 6 seconds therefore reads one unbroken tone.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                var position = 0

                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    ByteBuffer.wrap(tone, position * 2, sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(audioData, offsetInShorts, sizeInShorts)
                    position += sizeInShorts
                    return sizeInShorts
                }
            }
        }
        // Two recordings are made under the same name; the voice list must still show one entry.
        repeat(2) { assertEquals(true, activity.call(VOICE_CHANNEL, "recordVoice", mapOf("name" to "Anna B.")).await().value) }

        val wav = Wav(stored("Anna_B_"))
        // 80000 samples at 16000 Hz mono is five seconds, and a 200 Hz tone over five seconds
        // gives about 1000 rising crossings.
        assertEquals(listOf(16000, 1, 16, 80000), listOf(wav.sampleRate, wav.channels, wav.bits, wav.samples.size))
        assertEquals(1000.0, wav.risingZeroCrossings().toDouble(), 2.0)
        val row = row("Anna B.")!!
        // The speaker embedding is kept as 1024 bytes and must not be all zero.
        assertEquals(1024, row.embedding.size)
        assertTrue(row.embedding.any { it != 0.toByte() })
        assertEquals(listOf(mapOf("name" to "Anna B.", "createdAt" to row.createdAt)), voices())
    }

    @Test
    fun importedWavBecomesSixteenKilohertzMono() {
        // A 44.1 kHz stereo source ends as 16 kHz mono: 2 s gives 32000 samples, and the 300 Hz
        // tone still crosses about 600 times.
        assertEquals(true, import("Studio take", sourceWav("take.wav", 44100, 2)).value)

        val wav = Wav(stored("Studio_take"))
        assertEquals(listOf(16000, 1, 16, 32000), listOf(wav.sampleRate, wav.channels, wav.bits, wav.samples.size))
        assertEquals(600.0, wav.risingZeroCrossings().toDouble(), 2.0)
        assertNotNull(row("Studio take"))
    }

    @Test
    fun compressedAudioIsDecodedByThePlatform() {
        // The clip's bytes carry no audio. The shadow extractor supplies an 8 kHz AAC track of a
        // 250 Hz tone for that path, so only platform decoding can yield it. Upsampled to 16 kHz,
        // 2 s becomes 32000 samples with about 500 crossings.
        val clip = File(activity.cacheDir, "clip.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(clip.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1),
            sinePcm(250.0, 8000, 1, 2.0)
        )
        assertEquals(true, import("Phone memo", clip).value)

        val wav = Wav(stored("Phone_memo"))
        assertEquals(listOf(16000, 1, 32000), listOf(wav.sampleRate, wav.channels, wav.samples.size))
        assertEquals(500.0, wav.risingZeroCrossings().toDouble(), 2.0)
    }

    @Test
    fun importAnswersErrorsForMissingArgumentsAndFiles() {
        // A missing file gives FILE_NOT_FOUND, and a missing name or filePath gives ARG_ERROR. In
        // every case no voice is left behind.
        assertEquals("FILE_NOT_FOUND", import("Ghost", File(activity.cacheDir, "none.wav")).errorCode)
        val noName = activity.call(VOICE_CHANNEL, "importAudioVoice", mapOf("filePath" to "/x.wav")).await()
        assertEquals("ARG_ERROR", noName.errorCode)
        assertEquals("ARG_ERROR", activity.call(VOICE_CHANNEL, "importAudioVoice", mapOf("name" to "x")).await().errorCode)
        assertEquals(emptyList<Any>(), voices())
    }

    @Test
    fun pickedAudioIsImportedBeforeTheCallIsAnswered() {
        val reply = activity.call(VOICE_CHANNEL, "pickAndImportAudioVoice", mapOf("name" to "Picked"))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2002, pick.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        assertEquals("audio/*", pick.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertFalse(reply.answered)

        // Delivering the picked 22050 Hz file answers the pending call, but only after the import
        // has stored it at 16000 Hz with its row.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sourceWav("pick.wav", 22050, 1))))
        assertEquals(true, reply.await().value)
        assertEquals(16000, Wav(stored("Picked")).sampleRate)
        assertNotNull(row("Picked"))

        val cancelled = activity.call(VOICE_CHANNEL, "pickAndImportAudioVoice", mapOf("name" to "Other"))
        // A cancelled pick answers PICK_CANCELLED.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("PICK_CANCELLED", cancelled.await().errorCode)
    }

    @Test
    fun deletedVoiceLosesItsWavAndRow() {
        import("Temp voice", sourceWav("temp.wav", 16000, 1))
        assertTrue(stored("Temp_voice").exists())

        // Deleting removes the stored WAV, the database row and the list entry.
        assertEquals(true, activity.call(VOICE_CHANNEL, "deleteVoice", mapOf("name" to "Temp voice")).await().value)
        assertFalse(stored("Temp_voice").exists())
        assertNull(row("Temp voice"))
        assertEquals(emptyList<Any>(), voices())
    }
}
