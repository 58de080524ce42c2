package app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Streams 16 kHz mono PCM16 chunks to the speaker through one AudioTrack.
 */
class AudioTrackPlayer {
    private var track: AudioTrack? = null

    /** Makes the track on first use and plays it unless it is playing already. */
    @Synchronized
    fun start() {
        val current = track ?: AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { track = it }
        if (current.playState != AudioTrack.PLAYSTATE_PLAYING) current.play()
    }

    /** Blocks until the samples, as little-endian PCM16 bytes, are queued. */
    fun write(samples: ShortArray) {
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(samples)
        track?.write(bytes.array(), 0, bytes.capacity())
    }

    /** Pauses and drops what is queued, so a later start plays only new chunks. */
    @Synchronized
    fun pause() {
        track?.run {
            pause()
            flush()
        }
    }

    @Synchronized
    fun stop() {
        track?.run {
            stop()
            release()
        }
        track = null
    }
}
