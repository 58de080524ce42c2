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

    fun release(): Unit = unavailable()
}

data class SpeakerEmbeddingExtractorConfig(val model: String, val numThreads: Int, val debug: Boolean)

class OnlineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int): Unit = unavailable()

    fun inputFinished(): Unit = unavailable()

    fun release(): Unit = unavailable()
}

class SpeakerEmbeddingExtractor(assetManager: AssetManager?, config: SpeakerEmbeddingExtractorConfig) {
    init {
        unavailable()
    }

    fun createStream(): OnlineStream = unavailable()

    fun isReady(stream: OnlineStream): Boolean = unavailable()

    fun compute(stream: OnlineStream): FloatArray = unavailable()

    fun release(): Unit = unavailable()
}

class WaveData(val samples: FloatArray, val sampleRate: Int)

object WaveReader {
    fun readWave(filename: String): WaveData = unavailable()
}
