package notifications

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Keeps the selected notification tone and its duration, and plays one tone at a time in a loop
 * through the alarm stream until its duration has passed or stopTone is called.
 */
object NotificationHelper {
    private const val PREFS_NAME = "notification_sound_prefs"
    private const val KEY_SOUND = "sound_key"
    private const val KEY_DURATION_SEC = "duration_sec"
    private const val DEFAULT_SOUND_KEY = "urgent_siren"

    private val handler = Handler(Looper.getMainLooper())
    private val stopRunnable = Runnable { stopTone() }
    private var mediaPlayer: MediaPlayer? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSelectedSoundKey(context: Context): String =
        prefs(context).getString(KEY_SOUND, DEFAULT_SOUND_KEY) ?: DEFAULT_SOUND_KEY

    fun setSelectedSoundKey(context: Context, soundKey: String) {
        prefs(context).edit().putString(KEY_SOUND, soundKey).apply()
    }

    fun getDurationSec(context: Context): Int = prefs(context).getInt(KEY_DURATION_SEC, 30)

    fun setDurationSec(context: Context, durationSec: Int) {
        prefs(context).edit().putInt(KEY_DURATION_SEC, durationSec).apply()
    }

    /**
     * The raw tone named by the key; an unknown key gives the default tone.
     */
    fun getSoundResId(context: Context, soundKey: String): Int {
        val resId = context.resources.getIdentifier(soundKey, "raw", context.packageName)
        return if (resId != 0) resId else ToneResources.urgent_siren
    }

    /**
     * Replaces any tone playing with the tone of soundKey (the stored one when null) and stops it
     * after durationMs.
     */
    @Synchronized
    fun playTone(context: Context, type: String, durationMs: Long, soundKey: String?, isPreview: Boolean) {
        stopTone()
        val key = soundKey ?: getSelectedSoundKey(context)
        val uri = Uri.parse("android.resource://${context.packageName}/${getSoundResId(context, key)}")
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            )
            player.setDataSource(context, uri)
            player.isLooping = true
            player.prepare()
            player.start()
            handler.postDelayed(stopRunnable, durationMs)
            Log.d("NotificationHelper", "Playing $key for $type (preview: $isPreview) for $durationMs ms")
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Could not play $key", e)
            stopTone()
        }
    }

    @Synchronized
    fun stopTone() {
        handler.removeCallbacks(stopRunnable)
        val player = mediaPlayer ?: return
        mediaPlayer = null
        try {
            if (player.isPlaying) player.stop()
        } catch (e: IllegalStateException) {
            Log.w("NotificationHelper", "Tone was not playing", e)
        }
        player.release()
    }
}
