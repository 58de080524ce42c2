// Stand-in for the sherpa-onnx Kotlin API, a neural speech engine that no registry serves: its
// configs hold what VoiceCloneTts passes, and making an engine fails as it does where the native
// library is missing, so VoiceCloneTts keeps to its own speech and embedding code.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

private fun unavailable(): Nothing =
    throw UnsupportedOperationException("The sherpa-onnx native engine is not part of this build")

data class OfflineTtsVitsModelConfig(
    val model: String,
    val lexicon: String,
    val tokens: String,
    val noiseScale: Float,
    val noiseScaleW: Float,
    val lengthScale: Float
)

data class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig, val numThreads: Int, val debug: Boolean)

data class OfflineTtsConfig(val model: OfflineTtsModelConfig)

class OfflineTts(assetManager: AssetManager?, config: OfflineTtsConfig) {
    init {
        unavailable()
    }

    /** Releases the engine. */
    fun a(): Unit = unavailable()
}

data class SpeakerEmbeddingExtractorConfig(val model: String, val numThreads: Int, val debug: Boolean)

class OnlineStream {
    /** Accepts samples at a sample rate. */
    fun a(samples: FloatArray, sampleRate: Int): Unit = unavailable()

    /** Marks the end of the input. */
    fun c(): Unit = unavailable()

    /** Releases the stream. */
    fun d(): Unit = unavailable()
}

class SpeakerEmbeddingExtractor(assetManager: AssetManager?, config: SpeakerEmbeddingExtractorConfig) {
    init {
        unavailable()
    }

    /** Computes the embedding of a finished stream. */
    fun a(stream: OnlineStream): FloatArray = unavailable()

    /** Creates a stream. */
    fun b(): OnlineStream = unavailable()

    /** True once a stream holds enough input. */
    fun c(stream: OnlineStream): Boolean = unavailable()

    /** Releases the extractor. */
    fun d(): Unit = unavailable()
}

class WaveData(val samples: FloatArray, val sampleRate: Int)

object WaveReader {
    fun readWave(filename: String): WaveData = unavailable()
}
