/*
 * Turns any readable audio into the voice store's 16 kHz mono PCM16 WAV, and turns such a WAV into
 * Opus in Ogg for sharing. convertToPcm tries readWav first and falls back to decode, then passes
 * the samples through toMono16k before writeWav. convertToOpus reads its input only through
 * readWav, so it accepts only 16-bit PCM WAV. Both codec paths drive MediaCodec in the same loop:
 * they feed input buffers until end of stream is queued, and drain output buffers until one
 * carries the end-of-stream flag. Each dequeue waits at most TIMEOUT_US, and failures come back as
 * false with the exception logged.
 */
package app.share

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import app.audio.resampleTo16k
import app.audio.writeWav
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Converts audio for the voice store (16 kHz mono PCM16 WAV) and for sharing (Opus in Ogg).
 */
class Transcoder {
    /** Interleaved little-endian PCM16 samples. */
    private class Pcm(val data: ByteArray, val sampleRate: Int, val channels: Int)

    /**
     * A 16-bit PCM WAV is read directly; any other audio is decoded by the platform. False when
     * neither can read the input.
     */
    fun convertToPcm(input: File, output: File): Boolean {
        return try {
            // If both readers give null, the elvis chain ends the method with false. A WAV that is
            // not 16-bit PCM makes readWav return null, so the platform decoder then gets a try at
            // it.
            val pcm = readWav(input) ?: decode(input) ?: return false
            // Guards the divisions that follow: zero channels would divide the frame count by zero
            // in toMono16k, and a zero rate would divide the output length by zero in
            // resampleTo16k.
            if (pcm.sampleRate <= 0 || pcm.channels <= 0) return false
            writeWav(output, toMono16k(pcm))
            true
        } catch (e: Exception) {
            // Any read, decode or write failure is logged and reported as false instead of
            // propagating to the caller.
            Log.e("Transcoder", "Could not convert ${input.name}", e)
            false
        }
    }

    /**
     * Encodes a PCM16 WAV as Opus in an Ogg file. False where the platform has no Opus encoder
     * or Ogg muxer.
     */
    fun convertToOpus(wav: File, ogg: File): Boolean {
        // Declared outside try so the finally block can release whichever of encoder and muxer
        // were created, even when a later step throws.
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        return try {
            val pcm = readWav(wav) ?: return false
            // The encoder takes the WAV's own rate and channel count, since nothing here
            // resamples. A format the encoder rejects throws into the catch below.
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, pcm.sampleRate, pcm.channels)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000)
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            codec = encoder
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val oggMuxer = MediaMuxer(ogg.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
            muxer = oggMuxer
            // Bytes of PCM per second, used to turn a byte offset into a timestamp: 16000 Hz × 1
            // channel × 2 bytes gives 32000.
            val bytesPerSecond = pcm.sampleRate * pcm.channels * 2L
            val info = MediaCodec.BufferInfo()
            var track = -1
            var offset = 0
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val buffer = encoder.getInputBuffer(index)!!
                        // Copies as much of the remaining PCM as the buffer holds, so the last
                        // chunk may be shorter than the others.
                        val size = minOf(buffer.remaining(), pcm.data.size - offset)
                        buffer.put(pcm.data, offset, size)
                        // Presentation time of the chunk's first byte, taken before offset
                        // advances: at 32000 bytes per second, offset 64000 gives 2,000,000 µs.
                        val timeUs = offset * 1_000_000L / bytesPerSecond
                        offset += size
                        // End of stream is flagged on the buffer that carries the last bytes. With
                        // empty PCM, the first buffer goes out empty and already flagged.
                        inputDone = offset >= pcm.data.size
                        encoder.queueInputBuffer(index, 0, size, timeUs, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                // Output is drained on every pass, whether or not an input buffer was free, so the
                // encoder can keep accepting input.
                val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // The muxer needs the encoder's output format, which is known once the
                // format-change signal arrives or, at the latest, with the first output buffer.
                // The track is added and the muxer started only once, before any sample is
                // written.
                if (track < 0 && (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index >= 0)) {
                    track = oggMuxer.addTrack(encoder.outputFormat)
                    oggMuxer.start()
                }
                if (index >= 0) {
                    // Codec-config buffers carry encoder setup rather than audio and are kept out
                    // of the muxed samples; empty buffers are skipped as well.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        oggMuxer.writeSampleData(track, encoder.getOutputBuffer(index)!!, info)
                    }
                    encoder.releaseOutputBuffer(index, false)
                    // Checked after the buffer is released, so the end-of-stream buffer is handed
                    // back before the loop ends.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // Stopping the muxer finishes the Ogg file; the release in finally comes after it.
            oggMuxer.stop()
            true
        } catch (e: Exception) {
            Log.w("Transcoder", "Opus encoding is not available", e)
            false
        } finally {
            // Runs after a successful stop, and also after a partial setup that failed.
            codec?.release()
            muxer?.release()
        }
    }

    /** The samples of a 16-bit PCM WAV, or null for anything else. */
    private fun readWav(file: File): Pcm? {
        // The whole file is read into memory, and the chunk offsets below index this array.
        val bytes = file.readBytes()
        // Checks the RIFF tag at offset 0 and the WAVE tag at offset 8 of the 12-byte header; a
        // shorter file or different tags mean it is not read as a WAV.
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // These stay 0 until a fmt chunk is seen, so a data chunk that comes first yields null.
        var format = 0
        var channels = 0
        var sampleRate = 0
        var bits = 0
        var pos = 12
        // Walks the chunks after the header, each a 4-byte id, a 4-byte little-endian size and
        // then its body. The walk stops once fewer than 8 bytes remain for a chunk header.
        while (pos + 8 <= bytes.size) {
            val size = buffer.getInt(pos + 4)
            val body = pos + 8
            when (String(bytes, pos, 4)) {
                "fmt " -> {
                    // The format tag is read unsigned so 0xFFFE compares as 65534 rather than as a
                    // negative short.
                    format = buffer.getShort(body).toInt() and 0xFFFF
                    channels = buffer.getShort(body + 2).toInt()
                    sampleRate = buffer.getInt(body + 4)
                    // Bits per sample sit 14 bytes into the fmt body, after format (2), channels
                    // (2), rate (4), byte rate (4) and block align (2).
                    bits = buffer.getShort(body + 14).toInt()
                }
                // 1 is PCM and 0xFFFE the extensible form that multichannel PCM uses.
                "data" -> return if ((format == 1 || format == 0xFFFE) && bits == 16) {
                    // The body is cut at the end of the file, so a declared size that runs past a
                    // truncated file keeps only the bytes present.
                    Pcm(bytes.copyOfRange(body, minOf(body + size, bytes.size)), sampleRate, channels)
                } else null
            }
            // Chunk bodies are padded to an even length: a 17-byte chunk at pos 12 moves pos to 12
            // + 8 + 17 + 1 = 38.
            pos = body + size + (size and 1)
        }
        return null
    }

    /** Decodes the first audio track through the platform's extractor and decoder. */
    private fun decode(file: File): Pcm? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // Picks the first track whose MIME type starts with audio/. A file without one gives
            // null.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // The container's rate and channel count are a first value that the decoder's output
            // format replaces when it reports a change.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val out = ByteArrayOutputStream()
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            // Reads the next compressed sample straight into the codec's input
                            // buffer; a negative size means the extractor has no samples left.
                            val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                            inputDone = size < 0
                            if (inputDone) {
                                // End of stream goes in as a separate empty buffer, because the
                                // last real sample was queued on an earlier pass.
                                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            } else {
                                decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (index >= 0) {
                        val chunk = ByteArray(info.size)
                        // The position is set to info.offset first, because get copies info.size
                        // bytes starting from the buffer's current position.
                        decoder.getOutputBuffer(index)!!.apply { position(info.offset) }.get(chunk)
                        out.write(chunk)
                        decoder.releaseOutputBuffer(index, false)
                        // The end-of-stream buffer's bytes are already written before the loop
                        // ends.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                decoder.stop()
            } finally {
                // The nested finally blocks release the decoder and then the extractor, even when
                // decoding throws.
                decoder.release()
            }
            // toMono16k reads these bytes as interleaved little-endian 16-bit samples.
            return Pcm(out.toByteArray(), sampleRate, channels)
        } finally {
            extractor.release()
        }
    }

    /** Averages the channels and resamples to 16 kHz by linear interpolation. */
    private fun toMono16k(pcm: Pcm): ByteArray {
        val samples = ByteBuffer.wrap(pcm.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A trailing partial frame is dropped by integer division, so 7 stereo samples give 3
        // frames.
        val frames = samples.remaining() / pcm.channels
        // Each frame's channels are averaged: stereo samples 100 and -300 give -100.
        val mono = FloatArray(frames) { f ->
            var sum = 0f
            for (c in 0 until pcm.channels) sum += samples.get(f * pcm.channels + c)
            sum / pcm.channels
        }
        val resampled = resampleTo16k(mono, pcm.sampleRate)
        val out = ByteBuffer.allocate(resampled.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Averages and interpolations of 16-bit samples stay within the 16-bit range, so rounding
        // and toShort do not wrap.
        for (value in resampled) out.putShort(value.roundToInt().toShort())
        return out.array()
    }

    private companion object {
        /**
         * Each dequeue waits at most 10 ms (10,000 µs) before returning a try-again code, and the
         * loops then go round again.
         */
        const val TIMEOUT_US = 10_000L
    }
}
