package app.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Voices are recorded, stored and played as 16 kHz mono 16-bit PCM. */
const val SAMPLE_RATE = 16000

/**
 * Writes 16 kHz mono PCM16 samples (little-endian bytes) as a WAV file with the canonical 44-byte
 * header.
 */
fun writeWav(file: File, pcm: ByteArray) {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size)
    file.outputStream().use {
        it.write(header.array())
        it.write(pcm)
    }
}

/** Resamples to 16 kHz by linear interpolation; 16 kHz samples are returned as they are. */
fun resampleTo16k(samples: FloatArray, sampleRate: Int): FloatArray {
    if (sampleRate == SAMPLE_RATE) return samples
    return FloatArray((samples.size.toLong() * SAMPLE_RATE / sampleRate).toInt()) { i ->
        val pos = i.toDouble() * sampleRate / SAMPLE_RATE
        val j = pos.toInt()
        (samples[j] + (samples[minOf(j + 1, samples.size - 1)] - samples[j]) * (pos - j)).toFloat()
    }
}

class AudioRecorder {
    /**
     * Records the microphone for ms milliseconds and writes what it heard to file as a WAV.
     * RECORD_AUDIO must be granted, or starting the recording throws.
     */
    @SuppressLint("MissingPermission")
    fun recordFor(file: File, ms: Long) {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, 4096)
        )
        val samples = ShortArray((SAMPLE_RATE * ms / 1000).toInt())
        var read = 0
        try {
            record.startRecording()
            while (read < samples.size) {
                val n = record.read(samples, read, samples.size - read)
                if (n <= 0) break
                read += n
            }
            record.stop()
        } finally {
            record.release()
        }
        val pcm = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.asShortBuffer().put(samples, 0, read)
        writeWav(file, pcm.array())
    }
}
