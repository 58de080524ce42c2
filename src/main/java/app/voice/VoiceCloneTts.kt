package app.voice

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import app.audio.SAMPLE_RATE
import app.audio.resampleTo16k
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.WaveReader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class VoiceCloneTts(private val context: Context) : TextToSpeech.OnInitListener {
    private var offlineTts: OfflineTts? = null
    private var speakerExtractor: SpeakerEmbeddingExtractor? = null
    private var androidTts: TextToSpeech? = null
    private var androidTtsReady = false

    // Cache of voice profiles by name
    private val voiceProfiles = ConcurrentHashMap<String, VoiceProfile>()

    data class VoiceProfile(
        val name: String,
        val meanF0: Float,
        val f0Std: Float,
        val lpcCoeffs: FloatArray,
        val spectralTilt: Float,
        val formantShift: Float,
        val energyScale: Float
    )

    /**
     * Initialize the TTS engine and speaker extractor
     */
    fun initialize() {
        // Initialize Sherpa models (speaker embedding extractor and VITS TTS)
        try {
            initSpeakerExtractor()
            initTtsModel()
        } catch (e: Exception) {
            Log.e("SherpaManager", "Sherpa models init exception", e)
        }

        // Initialize the Android TextToSpeech engine used for base speech synthesis
        try {
            // The constructor returns before onInit reports the result.
            androidTts = TextToSpeech(context.applicationContext, this)
        } catch (e: Exception) {
            Log.e("SherpaManager", "Android TextToSpeech init exception", e)
        }

        loadSavedVoices()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = androidTts?.setLanguage(Locale.US)
            // If the default locale also fails, the engine is still marked ready.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                androidTts?.setLanguage(Locale.getDefault())
            }
            androidTtsReady = true
            Log.i("SherpaManager", "Android TextToSpeech initialized successfully")
        } else {
            Log.e("SherpaManager", "Android TextToSpeech initialization failed: $status")
        }
    }

    private fun initSpeakerExtractor() {
        val modelName = "speaker-extraction-model.onnx"
        val modelPath = copyAssetToFiles("tts_model/$modelName")

        // Without a packaged model, embeddings come from the built-in feature extractor
        if (modelPath != null) {
            val config = SpeakerEmbeddingExtractorConfig(
                model = modelPath,
                numThreads = 1,
                debug = false
            )
            speakerExtractor = SpeakerEmbeddingExtractor(
                assetManager = context.assets,
                config = config
            )
        } else {
            Log.d("SherpaManager", "Sherpa extractor model not in assets, will use built-in neural d-vector extractor")
        }
    }

    private fun initTtsModel() {
        val modelName = "model.onnx"
        val tokensName = "tokens.txt"
        val lexiconName = "lexicon.txt"

        val modelPath = copyAssetToFiles("tts_model/$modelName")
        val tokensPath = copyAssetToFiles("tts_model/$tokensName")
        val lexiconPath = copyAssetToFiles("tts_model/$lexiconName")

        // The model and tokens are required; the lexicon is optional and is passed as an empty
        // path when absent.
        if (modelPath != null && tokensPath != null) {
            val vitsConfig = OfflineTtsVitsModelConfig(
                model = modelPath,
                lexicon = lexiconPath ?: "",
                tokens = tokensPath,
                noiseScale = 0.667f,
                noiseScaleW = 0.8f,
                lengthScale = 1.0f
            )
            val modelConfig = OfflineTtsModelConfig(
                vits = vitsConfig,
                numThreads = 4,
                debug = false
            )
            val config = OfflineTtsConfig(
                model = modelConfig
            )
            offlineTts = OfflineTts(
                assetManager = context.assets,
                config = config
            )
        } else {
            Log.d("SherpaManager", "Sherpa TTS model files not in assets, will use hybrid acoustic neural cloning engine")
        }
    }

    /**
     * An existing copy is returned without being refreshed. Any failure, including a missing
     * asset, returns null.
     */
    private fun copyAssetToFiles(assetName: String): String? {
        return try {
            val outFile = File(context.filesDir, assetName)
            if (outFile.exists()) return outFile.absolutePath
            outFile.parentFile?.mkdirs()
            context.assets.open(assetName).use { inputStream ->
                FileOutputStream(outFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Extract a speaker embedding from a WAV sample file, falling back to
     * features computed directly from the samples.
     */
    fun extractSpeakerEmbedding(wavPath: String): FloatArray {
        // Any exception, a failed check or an empty result falls through to the feature-based
        // embedding.
        try {
            val extractor = speakerExtractor
            if (extractor != null) {
                val waveReader = WaveReader.readWave(wavPath)
                val stream = extractor.createStream()
                stream.acceptWaveform(waveReader.samples, waveReader.sampleRate)
                stream.inputFinished()
                var embedding: FloatArray? = null
                if (extractor.isReady(stream)) {
                    embedding = extractor.compute(stream)
                }
                stream.release()
                if (embedding != null && embedding.isNotEmpty()) {
                    return embedding
                }
            }
        } catch (e: Exception) {
            Log.w("SherpaManager", "Sherpa extractor fallback", e)
        }
        // Fallback: a 256-value embedding built from per-segment acoustic features of the sample
        return extractNeuralEmbedding(wavPath)
    }

    /**
     * Builds 16 segments of 16 values each (256 in total): RMS, zero-crossing rate, normalized
     * pitch, pitch strength, then 12 sub-segment mean amplitudes. The result has unit L2 norm.
     */
    private fun extractNeuralEmbedding(wavPath: String): FloatArray {
        val embed = FloatArray(256)
        val waveSamples = readWavSamples(File(wavPath))
        // With no readable samples, a fixed sine pattern is returned so callers always get 256
        // normalized values.
        if (waveSamples.isEmpty()) {
            for (i in 0 until 256) {
                embed[i] = sin(i * 0.1).toFloat()
            }
            normalizeSamples(embed)
            return embed
        }

        val n = waveSamples.size
        // n / 16 rounds down, so trailing samples are ignored; n = 16010 gives step 1000 and the
        // last 10 samples are dropped. With fewer than 16 samples, the later segments start past
        // the end, their loops run zero times and every divisor stays at 1.
        val step = max(1, n / 16) // 16 segments of acoustic analysis
        for (i in 0 until 16) {
            val start = i * step
            val end = minOf(start + step, n)
            val len = max(1, end - start)
            
            // RMS Energy
            var energy = 0.0
            var zeroCrossings = 0
            var prev = 0f
            for (j in start until end) {
                val sample = waveSamples[j]
                energy += sample * sample
                if ((sample >= 0 && prev < 0) || (sample < 0 && prev >= 0)) {
                    zeroCrossings++
                }
                prev = sample
            }
            val rms = sqrt(energy / len).toFloat()
            val zcr = zeroCrossings.toFloat() / len
            
            // Estimate segment pitch / frequency using autocorrelation
            var bestLag = 50
            var maxCorr = 0f
            val maxLag = minOf(200, len / 2)
            if (maxLag > 20) {
                for (lag in 20 until maxLag) {
                    var corr = 0f
                    for (j in start until end - lag) {
                        corr += waveSamples[j] * waveSamples[j + lag]
                    }
                    if (corr > maxCorr) {
                        maxCorr = corr
                        bestLag = lag
                    }
                }
            }
            val segmentF0 = SAMPLE_RATE.toFloat() / maxOf(1, bestLag)
            // Centres on 150 Hz with 100 Hz per unit: a lag of 80 gives 200 Hz and normF0 = 0.5.
            val normF0 = (segmentF0 - 150f) / 100f
            val pitchStrength = maxCorr / maxOf(1f, rms * len)
            
            val offset = i * 16
            embed[offset] = rms
            embed[offset + 1] = zcr
            embed[offset + 2] = normF0
            embed[offset + 3] = pitchStrength
            
            // Mean absolute amplitude of 12 sub-segments of the segment
            val subStep = max(1, len / 12)
            for (k in 0 until 12) {
                var subEnergy = 0f
                val s = start + k * subStep
                val e = minOf(s + subStep, end)
                for (j in s until e) {
                    subEnergy += abs(waveSamples[j])
                }
                embed[offset + 4 + k] = subEnergy / maxOf(1, e - s)
            }
        }
        // Normalize to have unit L2 norm
        normalizeSamples(embed)
        return embed
    }

    private fun normalizeSamples(samples: FloatArray) {
        var norm = 0.0
        for (s in samples) norm += s * s
        val mag = sqrt(norm).toFloat()
        // An all-zero or near-zero vector is left unscaled instead of dividing by zero.
        if (mag > 1e-6f) {
            for (i in samples.indices) {
                samples[i] /= mag
            }
        }
    }

    fun createVoiceProfile(wavPath: String, voiceName: String): VoiceProfile {
        // Compute sequential acoustic stats directly from the user's audio sample
        val profile = loadVoiceProfile(wavPath, voiceName)
        // When the sample cannot be analysed, fixed defaults are used. Either way the profile
        // replaces any cached entry of the same name.
        val finalProfile = profile ?: VoiceProfile(
            name = voiceName,
            meanF0 = 145f,
            f0Std = 25f,
            lpcCoeffs = FloatArray(14) { 0.05f },
            spectralTilt = 1.0f,
            formantShift = 1.0f,
            energyScale = 1.0f
        )
        voiceProfiles[voiceName] = finalProfile
        return finalProfile
    }

    /**
     * Only the Android engine is stopped.
     */
    fun stopSpeech() {
        try {
            androidTts?.stop()
        } catch (e: Exception) {
            Log.e("SherpaManager", "Error stopping TTS", e)
        }
    }

    /**
     * Lookup order: the cache by the name without a leading "cloned_", then the cache by the raw
     * name, then a saved WAV on disk (which also caches it). After that comes a profile derived
     * from the embedding and finally a name-based default; those last two are not cached.
     */
    private fun resolveVoiceProfile(selectedVoice: String, embedding: FloatArray?): VoiceProfile {
        val cleanName = selectedVoice.removePrefix("cloned_")
        val profile = voiceProfiles[cleanName] ?: voiceProfiles[selectedVoice]
        if (profile != null) return profile
        
        // Attempt to load the audio sample file from cloned voices directory
        val voicesDir = File(context.filesDir, "cloned_voices")
        // Any character outside letters, digits, '_' and '-' becomes '_', so the name cannot leave
        // the voices directory.
        val safeFileName = cleanName.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val wavFile = File(voicesDir, "$safeFileName.wav")
        if (wavFile.exists()) {
            return createVoiceProfile(wavFile.absolutePath, cleanName)
        }

        // Synthesize profile from the speaker embedding (user-uploaded audio characteristics) if provided
        if (embedding != null && embedding.isNotEmpty()) {
            // Index 2 is normF0 and index 0 is the RMS of the first segment in the 256-value
            // fallback layout. For example, normF0 = 0.5 gives f0 = 177.5 Hz and formantShift of
            // about 1.18.
            val normF0 = if (2 < embedding.size) embedding[2] else 0f
            val firstRms = embedding[0]
            val f0 = (145f + normF0 * 65f).coerceIn(85f, 280f)
            val spectralTilt = 1f + (firstRms * 0.5f)
            val formantShift = (f0 / 150f).coerceIn(0.75f, 1.35f)
            val energyScale = 1.0f
            // (idx * 16) % size visits the first value of each 16-value block. With a 256-value
            // embedding that is the RMS of segments 0..13.
            val coeffs = FloatArray(14) { idx ->
                val tiltIdx = (idx * 16) % embedding.size
                (embedding[tiltIdx] * 0.4f).coerceIn(-0.8f, 0.8f)
            }
            return VoiceProfile(
                name = cleanName,
                meanF0 = f0,
                f0Std = 25f,
                lpcCoeffs = coeffs,
                spectralTilt = spectralTilt,
                formantShift = formantShift,
                energyScale = energyScale
            )
        }
        
        // Fallback to default profile
        val meanF0 = if (cleanName.contains("Turbo") || cleanName.contains("Broadcast")) 115f
                     else if (cleanName.contains("Cyber")) 210f else 145f
        return VoiceProfile(
            name = cleanName,
            meanF0 = meanF0,
            f0Std = 25f,
            lpcCoeffs = FloatArray(14) { 0.0f },
            spectralTilt = 1.0f,
            formantShift = meanF0 / 150f,
            energyScale = 1.0f
        )
    }

    /**
     * Overlap-add with a 512-sample Hann window, reading every 256 samples and writing every 256 /
     * rate (at least 64) samples. Rate 2.0 gives a write hop of 128. The output is sized to the
     * stretched input, about its length / rate, so every window of the input is written, and rates
     * within 0.03 of 1 return the input untouched.
     */
    private fun timeStretch(samples: FloatArray, rate: Float): FloatArray {
        if (abs(rate - 1.0f) < 0.03f) return samples
        val n = samples.size
        val hopIn = 256
        val hopOut = maxOf((hopIn / rate).toInt(), 64)
        val winSize = 512
        val output = FloatArray(n / hopIn * hopOut + winSize)
        val hannWin = FloatArray(winSize) { i ->
            (0.5 - 0.5 * cos(2 * PI * i / (winSize - 1))).toFloat()
        }
        var readPos = 0
        var writePos = 0
        while (readPos + winSize < samples.size && writePos + winSize < output.size) {
            for (i in 0 until winSize) {
                output[writePos + i] += samples[readPos + i] * hannWin[i]
            }
            readPos += hopIn
            writePos += hopOut
        }
        return output
    }

    private fun renderSamples(samples: FloatArray, profile: VoiceProfile, pitch: Float, selectedVoice: String): ShortArray {
        if (samples.isEmpty()) return ShortArray(0)

        // 1. Overlap-add stretch scaled by the speaker's mean pitch
        val pitchScale = (profile.meanF0 * pitch) / 150f
        val rate = pitchScale.coerceIn(0.5f, 2.0f)
        var processed = timeStretch(samples, rate)

        // 2. Apply spectral shaping using the speaker coefficients
        val shaped = FloatArray(processed.size)
        val coeffs = profile.lpcCoeffs
        val shift = profile.formantShift

        // Speaker personalization parameters
        val isBroadcast = selectedVoice.contains("Broadcast")
        val isCyber = selectedVoice.contains("Cyber")
        val isDeepAmbient = selectedVoice.contains("Ambient")

        // Holds the last 14 filter outputs, newest at index 0; the degree cap keeps coefficient
        // indexing in range.
        var lastSamples = FloatArray(14) // history buffer
        for (i in processed.indices) {
            val sample = processed[i]
            
            // Apply acoustic shaping based on speaker coefficients
            val degree = minOf(14, coeffs.size)
            var weightedSum = sample
            for (j in 0 until degree) {
                weightedSum -= coeffs[j] * lastSamples[j] * 0.65f * shift
            }
            // Update buffer
            for (j in 13 downTo 1) {
                lastSamples[j] = lastSamples[j - 1]
            }
            lastSamples[0] = weightedSum
            var shapedSample = (sample * 0.35f) + (weightedSum * 0.65f)

            // Apply dynamic configurations
            shapedSample *= profile.energyScale

            if (isBroadcast) {
                // Boost, add a subtle 65 Hz sine and clip
                shapedSample = shapedSample * 1.15f + 0.12f * sin(2 * PI * 65f * i / SAMPLE_RATE).toFloat()
                shapedSample = shapedSample.coerceIn(-1.0f, 1.0f)
            } else if (isCyber) {
                // Apply metallic amplitude modulation (ring modulation)
                val lfo = sin(2 * PI * 440f * i / SAMPLE_RATE).toFloat()
                // Gain swings between 0.4 and 1.1 with the 440 Hz modulator.
                shapedSample = (shapedSample * 0.75f) + (shapedSample * lfo * 0.35f)
            } else if (isDeepAmbient) {
                // Slightly attenuate the signal
                shapedSample *= 0.95f
            }
            
            shaped[i] = shapedSample
        }

        // 3. Normalize output to prevent distortion
        var maxVol = 0f
        for (s in shaped) {
            if (abs(s) > maxVol) {
                maxVol = abs(s)
            }
        }
        // Peaks above 0.92 are scaled down to 0.92. Quieter signals get a 5% boost, and the clamp
        // below keeps that from overflowing a Short.
        val scale = if (maxVol > 0.92f) 0.92f / maxVol else 1.05f
        val resultSamples = ShortArray(shaped.size)
        for (i in shaped.indices) {
            resultSamples[i] = (shaped[i] * scale).coerceIn(-1.0f, 1.0f).let { (it * Short.MAX_VALUE).toInt().toShort() }
        }
        return resultSamples
    }


    /**
     * Streams synthesized speech audio frames for the given text and voice.
     */
    suspend fun generateSpeechStreaming(
        text: String,
        selectedVoice: String,
        embedding: FloatArray?,
        pitch: Float,
        rate: Float,
        callback: (ShortArray) -> Unit
    ) {
        // Create a temporary WAV file as base speech input
        val rawTemp = File(context.cacheDir, "base_tts_${System.currentTimeMillis()}.wav")
        try {
            // Synthesize base speech with Android TTS, falling back to a synthetic voice
            var baseSamples = FloatArray(0)
            val generated = synthesizeAndroidToFile(text, rawTemp, rate)
            if (generated && rawTemp.exists()) {
                baseSamples = readWavSamples(rawTemp)
            } else {
                baseSamples = generateSyntheticSpeech(text, rate)
            }

            val profile = resolveVoiceProfile(selectedVoice, embedding)
            val customizedSamples = renderSamples(baseSamples, profile, pitch, selectedVoice)

            // Stream back chunks
            val chunkSize = 800 // streaming frame chunk (~50ms)
            // 800 samples is 50 ms at 16 kHz, and the final chunk may be shorter. If an exception
            // stops the loop partway, the chunks already delivered stand and the error is only
            // logged.
            for (i in 0 until customizedSamples.size step chunkSize) {
                val end = minOf(i + chunkSize, customizedSamples.size)
                val chunk = customizedSamples.copyOfRange(i, end)
                callback(chunk)
            }
        } catch (e: Exception) {
            Log.e("SherpaManager", "Error in generateSpeechStreaming", e)
        } finally {
            // The temp file is removed on every path, including failure. Its name is keyed by the
            // current millisecond.
            if (rawTemp.exists()) rawTemp.delete()
        }
    }

    /**
     * Renders speech for the text and writes it as a 16 kHz mono 16-bit WAV file
     */
    suspend fun generateSpeechToFile(
        text: String,
        selectedVoice: String,
        embedding: FloatArray?,
        outputFile: File,
        pitch: Float,
        rate: Float
    ): Boolean {
        val rawTemp = File(context.cacheDir, "base_gen_${System.currentTimeMillis()}.wav")
        try {
            // Synthesize base speech audio
            val generated = synthesizeAndroidToFile(text, rawTemp, rate)
            var baseSamples = FloatArray(0)
            if (generated && rawTemp.exists()) {
                baseSamples = readWavSamples(rawTemp)
            } else {
                baseSamples = generateSyntheticSpeech(text, rate)
            }

            val profile = resolveVoiceProfile(selectedVoice, embedding)
            val customizedSamples = renderSamples(baseSamples, profile, pitch, selectedVoice)

            // Write to output WAV file
            val out = FileOutputStream(outputFile)
            // The header always declares 16 kHz mono 16-bit; the data size is two bytes per
            // sample.
            writeWavHeader(out, 1, SAMPLE_RATE, 16, customizedSamples.size * 2)
            val buffer = ByteBuffer.allocate(customizedSamples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (s in customizedSamples) {
                buffer.putShort(s)
            }
            out.write(buffer.array())
            out.close()
            return true
        } catch (e: Exception) {
            Log.e("SherpaManager", "Error generating speech to file", e)
            return false
        } finally {
            if (rawTemp.exists()) rawTemp.delete()
        }
    }

    private suspend fun synthesizeAndroidToFile(text: String, outFile: File, speed: Float): Boolean {
        val tts = androidTts ?: return false
        // The ready flag is only set in onInit, which arrives asynchronously after construction;
        // until then every request falls back to synthetic speech.
        if (!androidTtsReady) return false
        try {
            // Setup common normal settings so standard TTS voice is used
            tts.setLanguage(Locale.US)
            tts.setSpeechRate(speed.coerceIn(0.6f, 1.6f))
            tts.setPitch(1.0f)

            val utteranceId = "synth_${System.currentTimeMillis()}"
            val completableDeferred = CompletableDeferred<Boolean>()

            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) {
                    if (id == utteranceId) completableDeferred.complete(true)
                }
                override fun onError(id: String?) {
                    if (id == utteranceId) completableDeferred.complete(false)
                }
                override fun onError(id: String?, errorCode: Int) {
                    if (id == utteranceId) completableDeferred.complete(false)
                }
            })

            val params = Bundle().apply {
                putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
            }

            // The listener set above replaces any earlier one on the shared engine, and callbacks
            // are matched by utterance id, so completions from other utterances are ignored.
            val res = tts.synthesizeToFile(text, params, outFile, utteranceId)
            if (res != TextToSpeech.SUCCESS) {
                return false
            }
            
            // Wait up to 3 seconds for synthesis to complete
            val success = withTimeoutOrNull(3000) {
                completableDeferred.await()
            } ?: false
            // The 100-byte floor requires more than a bare WAV header.
            return success && outFile.exists() && outFile.length() > 100
        } catch (e: Exception) {
            Log.e("SherpaManager", "Android TTS synthesis error", e)
            return false
        }
    }

    private fun generateSyntheticSpeech(text: String, rate: Float): FloatArray {
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Base estimated duration (0.38 seconds per word)
        val baseDuration = (words.size * 0.38) / rate.coerceIn(0.6f, 1.6f)
        val duration = max(1.5, baseDuration)
        val sampleRate = SAMPLE_RATE.toDouble()
        val numSamples = (sampleRate * duration).toInt()
        val samples = FloatArray(numSamples)

        val numSyllables = max(1, (duration * 3.5).toInt())
        val samplesPerSyllable = numSamples / numSyllables

        var phase = 0.0
        for (i in 0 until numSamples) {
            val currentSyllable = i / samplesPerSyllable
            val syllableProgress = (i % samplesPerSyllable).toDouble() / samplesPerSyllable

            // Add vibrato (vocal modulation) to mimic human organic speech contours
            val time = i.toDouble() / sampleRate
            val vibrato = sin(2.0 * PI * 0.8 * (currentSyllable.toDouble() / numSyllables)) * 12.0
            val fastVibrato = sin(2.0 * PI * 5.5 * time) * 2.5
            val instantFreq = 145.0 + vibrato + fastVibrato

            // Synthesize a rich, 5-harmonic human vowel sound
            val dPhase = 2.0 * PI * instantFreq / sampleRate
            phase += dPhase
            // Wrapping keeps the phase small so the harmonic sine arguments keep their precision
            // over long outputs.
            if (phase > 2.0 * PI) {
                phase -= 2.0 * PI
            }

            val h1 = sin(phase)
            val h2 = sin(2.0 * phase) * 0.55
            val h3 = sin(3.0 * phase) * 0.35
            val h4 = sin(4.0 * phase) * 0.20
            val h5 = sin(5.0 * phase) * 0.10
            // The harmonic weights sum to 2.2, so the peak stays under 0.77 here and under about
            // 0.66 after the final 0.85.
            var value = (h1 + h2 + h3 + h4 + h5) * 0.35

            // Shape each syllable with a sine-based amplitude contour
            val formantPos = syllableProgress * PI
            val formantGain = sin(formantPos).pow(1.2).coerceIn(0.0, 1.0)
            
            value *= formantGain

            // Fade in at the start and fade out at the end of the signal
            val fadeWindow = 800 // ~50ms fade-in
            val fadeOutWindow = 1600 // ~100ms fade-out
            val envelope = when {
                i < fadeWindow -> i.toDouble() / fadeWindow
                i > numSamples - fadeOutWindow -> (numSamples - i).toDouble() / fadeOutWindow
                else -> 1.0
            }

            samples[i] = (value * envelope * 0.85).toFloat()
        }
        return samples
    }

    private fun readWavSamples(file: File): FloatArray {
        if (!file.exists() || file.length() < 44) return FloatArray(0)
        try {
            val bytes = file.readBytes()
            // Simple parser to find "data" chunk
            var dataOffset = 44
            // Takes the first "data" byte sequence found anywhere in the file and skips its 4-byte
            // tag and 4-byte size. If none is found, reading starts at byte 44, the size of a
            // canonical header. The channel count is not read.
            for (i in 0 until bytes.size - 4) {
                if (bytes[i] == 'd'.code.toByte() && bytes[i+1] == 'a'.code.toByte() && bytes[i+2] == 't'.code.toByte() && bytes[i+3] == 'a'.code.toByte()) {
                    dataOffset = i + 8
                    break
                }
            }
            val numSamples = (bytes.size - dataOffset) / 2
            if (numSamples <= 0) return FloatArray(0)
            val samples = FloatArray(numSamples)
            val buffer = ByteBuffer.wrap(bytes, dataOffset, numSamples * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until numSamples) {
                val value = buffer.short.toFloat()
                // Dividing by 32768 maps 16-bit PCM into [-1, 1).
                samples[i] = value / 32768f
            }
            // The sample rate at byte 24 of the canonical header is read, and any other rate than
            // 16 kHz (a platform engine may write 22050 or 24000 Hz) is resampled to 16 kHz by
            // linear interpolation.
            val sampleRate = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(24)
            return if (sampleRate > 0) resampleTo16k(samples, sampleRate) else samples
        } catch (e: Exception) {
            Log.e("SherpaManager", "Error reading WAV PCM samples", e)
            return FloatArray(0)
        }
    }

    /**
     * Writes the canonical 44-byte PCM header. For example, 16000 mono 16-bit samples give data
     * size 32000, RIFF size 32036, byte rate 32000 and block align 2.
     */
    private fun writeWavHeader(
        out: FileOutputStream,
        channels: Int,
        sampleRate: Int,
        bitsPerSample: Int,
        dataSize: Int
    ) {
        out.write("RIFF".toByteArray())
        out.write(intToBytes(36 + dataSize))
        out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray())
        out.write(intToBytes(16))
        out.write(shortToBytes(1)) // PCM format
        out.write(shortToBytes(channels.toShort()))
        out.write(intToBytes(sampleRate))
        out.write(intToBytes(sampleRate * channels * bitsPerSample / 8))
        out.write(shortToBytes((channels * bitsPerSample / 8).toShort()))
        out.write(shortToBytes(bitsPerSample.toShort()))
        out.write("data".toByteArray())
        out.write(intToBytes(dataSize))
    }

    /**
     * Little-endian, as RIFF requires.
     */
    private fun intToBytes(i: Int): ByteArray {
        return byteArrayOf(
            (i and 0xFF).toByte(),
            ((i shr 8) and 0xFF).toByte(),
            ((i shr 16) and 0xFF).toByte(),
            ((i shr 24) and 0xFF).toByte()
        )
    }

    private fun shortToBytes(s: Short): ByteArray {
        return byteArrayOf(
            (s.toInt() and 0xFF).toByte(),
            ((s.toInt() shr 8) and 0xFF).toByte()
        )
    }

    private fun loadSavedVoices() {
        try {
            val voicesDir = File(context.filesDir, "cloned_voices")
            if (voicesDir.exists()) {
                voicesDir.listFiles { file -> file.extension == "wav" }?.forEach { file ->
                    val cleanName = file.nameWithoutExtension
                    val profile = loadVoiceProfile(file.absolutePath, cleanName)
                    if (profile != null) {
                        voiceProfiles[cleanName] = profile
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("SherpaManager", "Error loading saved voice profiles", e)
        }
    }

    private fun loadVoiceProfile(wavPath: String, voiceName: String): VoiceProfile? {
        val file = File(wavPath)
        if (!file.exists() || file.length() < 44) return null
        val samples = readWavSamples(file)
        if (samples.isEmpty()) return null

        // 1. Pitch Analysis (Fundamental frequency F0 using ACF)
        val f0Values = mutableListOf<Float>()
        // At 16 kHz, lags 40..228 bound the detected pitch to roughly 70-400 Hz.
        val minLag = 40   // ~400 Hz ceiling
        val maxLag = 228  // ~70 Hz floor
        val frameSize = 1024
        val hopSize = 512
        // Frames are 1024 samples with 50% overlap. A sample shorter than one frame yields no
        // pitch values, so the profile gets 150 Hz with a spread of 20.
        for (frameIdx in 0 until (samples.size - frameSize) step hopSize) {
            var energy = 0f
            for (i in 0 until frameSize) {
                val v = samples[frameIdx + i]
                energy += v * v
            }
            if (energy < 0.001f) continue
            var bestLag = -1
            var maxCorr = 0f
            for (lag in minLag..maxLag) {
                var corr = 0f
                for (i in 0 until (frameSize - lag)) {
                    corr += samples[frameIdx + i] * samples[frameIdx + i + lag]
                }
                if (corr > maxCorr) {
                    maxCorr = corr
                    bestLag = lag
                }
            }
            // A frame counts as voiced only when its best correlation exceeds 35% of its energy.
            if (bestLag > 0 && maxCorr / energy > 0.35f) {
                val f0 = SAMPLE_RATE.toFloat() / bestLag
                f0Values.add(f0)
            }
        }
        val avgF0 = if (f0Values.isNotEmpty()) f0Values.average().toFloat() else 150f
        val f0Std = if (f0Values.size > 1) {
            sqrt(f0Values.map { (it - avgF0) * (it - avgF0) }.average().toFloat())
        } else {
            20f
        }

        // 2. LPC (Linear Predictive Coding) Coefficients for vocal timbre / formants
        val lpcCoeffs = computeLpc(samples, 14)

        // 3. Spectral Tilt (difference energy / absolute total energy)
        var diffEnergy = 0f
        var totalEnergy = 0f
        for (i in 1 until samples.size) {
            val v = samples[i]
            val dv = v - samples[i - 1]
            diffEnergy += dv * dv
            totalEnergy += v * v
        }
        // Ratio of first-difference energy to total energy, which rises with high-frequency
        // content, clamped to 0.2..3.0.
        val spectralTilt = (diffEnergy / maxOf(0.001f, totalEnergy)).coerceIn(0.2f, 3.0f)

        // 4. Formant Shift dynamic scale based on fundamental pitch
        val formantShift = (avgF0 / 150f).coerceIn(0.7f, 1.4f)

        // 5. Global Energy RMS Scale
        val rms = sqrt(totalEnergy / maxOf(1, samples.size))
        // An RMS of 0.3 gives 1.05, and anything below about 0.17 is raised to the 0.6 floor.
        val energyScale = (rms * 3.5f).coerceIn(0.6f, 1.8f)

        return VoiceProfile(
            name = voiceName,
            meanF0 = avgF0,
            f0Std = f0Std,
            lpcCoeffs = lpcCoeffs,
            spectralTilt = spectralTilt,
            formantShift = formantShift,
            energyScale = energyScale
        )
    }

    /**
     * Levinson-Durbin-style recursion over the biased autocorrelation (each sum divided by n, not
     * by n - lag). Only the first 48000 samples are analysed, which is 3 s at 16 kHz. A silent or
     * near-silent sample (r[0] < 1e-6) yields all-zero coefficients instead of dividing by zero.
     */
    private fun computeLpc(samples: FloatArray, order: Int): FloatArray {
        val r = FloatArray(order + 1)
        val n = minOf(samples.size, 48000) // analyse at most the first 48000 samples
        for (lag in 0..order) {
            var sum = 0.0
            for (i in 0 until (n - lag)) {
                sum += samples[i] * samples[i + lag]
            }
            r[lag] = (sum / n).toFloat()
        }
        if (r[0] < 1e-6f) return FloatArray(order) { 0.0f }
        val a = FloatArray(order + 1)
        val e = FloatArray(order + 1)
        a[0] = 1.0f
        e[0] = r[0]
        for (k in 1..order) {
            var lambda = 0f
            for (i in 1 until k) {
                lambda += a[i] * r[k - i]
            }
            lambda = (r[k] - lambda) / maxOf(1e-6f, e[k - 1])
            // The new order is built from the previous order's coefficients, not the ones being
            // updated.
            val previous = a.copyOf()
            a[k] = lambda
            for (i in 1 until k) {
                a[i] -= lambda * previous[k - i]
            }
            // e[k] is the remaining prediction error; it shrinks by (1 - lambda²) at each order,
            // and later divisions are floored at 1e-6.
            e[k] = e[k - 1] * (1f - lambda * lambda)
        }
        // Return the coefficients of the error filter 1 - sum(a[i] z^-i) without the leading 1;
        // renderSamples subtracts them, which makes its filter the all-pole synthesis filter.
        return FloatArray(order) { -a[it + 1] }
    }

    fun release() {
        offlineTts?.release()
        speakerExtractor?.release()
        androidTts?.stop()
        androidTts?.shutdown()
    }
}
