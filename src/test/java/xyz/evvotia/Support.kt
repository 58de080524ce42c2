package xyz.evvotia

import android.media.MediaPlayer
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import notifications.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import xyz.evvotia.voice.data.VoiceDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

const val TONE_CHANNEL = "xyz.evvotia/ringtone_tone"
const val VOICE_CHANNEL = "xyz.evvotia/voice_cloning"

/** What the Dart side gets back from one method call. */
class Reply : MethodChannel.Result {
    private val done = CountDownLatch(1)
    val answered get() = done.count == 0L
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    private var onMainThread = false

    override fun success(result: Any?) {
        value = result
        answer()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        answer()
    }

    override fun notImplemented() {
        notImplemented = true
        answer()
    }

    private fun answer() {
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
        done.countDown()
    }

    /** Waits for the answer, running the main looper meanwhile; the engine takes answers on the main thread alone. */
    fun await(): Reply {
        val end = System.currentTimeMillis() + 60_000
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            ShadowLooper.idleMainLooper()
            assertTrue("no answer in time", System.currentTimeMillis() < end)
        }
        assertTrue("answered off the main thread", onMainThread)
        return this
    }
}

/** Plays the Dart side: delivers a method call on a channel of the activity's engine. */
fun FlutterActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

/** Lets every tone prepare at once, as a device's media player would. */
fun tonesPlayable() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }

/** The source of the tone that is playing now, or null when none plays. */
fun playingTone(): DataSource? {
    val field = NotificationHelper::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
    val player = field.get(null) as MediaPlayer? ?: return null
    return if (player.isPlaying) shadowOf(player).dataSource else null
}

fun tone(rawId: Int): DataSource = DataSource.toDataSource("android.resource://xyz.evvotia/$rawId")

/** Checks that the tone plays until durationMs have passed on the main looper's clock, and then stops. */
fun assertTonePlaysFor(expected: DataSource, durationMs: Long) {
    assertEquals(expected, playingTone())
    ShadowLooper.idleMainLooper(durationMs - 1, MILLISECONDS)
    assertEquals(expected, playingTone())
    ShadowLooper.idleMainLooper(1, MILLISECONDS)
    assertNull(playingTone())
}

/** Runs block away from the main thread, where Room allows queries. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

/** Closes the process-wide voice database, so that the next test opens its own. */
fun resetVoiceDatabase() {
    val field = VoiceDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as VoiceDatabase?)?.close()
    field.set(null, null)
}

/** A sine tone of freq Hz as little-endian PCM16, the same on every channel. */
fun sinePcm(freq: Double, sampleRate: Int, channels: Int, seconds: Double): ByteArray {
    val frames = (sampleRate * seconds).toInt()
    val pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until frames) {
        val value = (sin(2 * PI * freq * i / sampleRate) * 12000).toInt().toShort()
        repeat(channels) { pcm.putShort(value) }
    }
    return pcm.array()
}

fun writeWav(file: File, pcm: ByteArray, sampleRate: Int, channels: Int) {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size)
    file.writeBytes(header.array() + pcm)
}

/** Sample rate, channels, bits and the samples of a canonical WAV file. */
class Wav(file: File) {
    private val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    val sampleRate = bytes.getInt(24)
    val channels = bytes.getShort(22).toInt()
    val bits = bytes.getShort(34).toInt()
    val samples = ShortArray((bytes.capacity() - 44) / 2) { bytes.getShort(44 + it * 2) }

    /** How often the signal rises through zero: a tone's frequency times its length. */
    fun risingZeroCrossings() = (1 until samples.size).count { samples[it - 1] < 0 && samples[it] >= 0 }
}

/** Forgets the FileProvider roots that an earlier test's files folder left behind. */
fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
