/*
 * Exposes voice-cloning operations to Flutter over a method channel: record, import from a picker
 * or a path, list, delete, preview and share. onMethodCall checks the arguments and hands each
 * call to a private method that launches on an IO-backed coroutine scope, writes a WAV under
 * filesDir/cloned_voices, extracts a speaker embedding and stores it in the database as
 * little-endian float bytes. The picker flow spans two callbacks: pickAndImportAudioVoice parks
 * the Result and name in fields, and onActivityResult reads and clears them before importing.
 * onAttachedToEngine must run first, since it sets the lateinit context, database and engines that
 * onDetachedFromEngine later releases.
 */
package taltelor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.audio.AudioRecorder
import app.audio.AudioTrackPlayer
import app.coroutines.MainDispatcherLoader
import app.share.ShareManager
import app.share.Transcoder
import app.voice.VoiceCloneTts
import app.voicedata.VoiceEntity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.evvotia.voice.data.VoiceDatabase

/**
 * Bridges the voice_cloning channel to recording, import, storage and playback of cloned voices.
 * Long work runs in scope, and each call answers its Result on the main thread, as the engine
 * requires.
 */
class TalteLorPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  private var activity: Activity? = null
  
  private lateinit var db: VoiceDatabase
  private lateinit var voiceCloneTts: VoiceCloneTts
  private lateinit var shareManager: ShareManager
  /**
   * SupervisorJob keeps one failed launch from cancelling the others; the IO dispatcher keeps file
   * and database work off the main thread.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * The !! throws while the plugin is being constructed if the loader yields no main dispatcher.
   */
  private val main = MainDispatcherLoader.main!!
  
  private val recorder = AudioRecorder()
  private val previewPlayer = AudioTrackPlayer()
  private val audioConverter = Transcoder()
  /**
   * Carry one picker request across the activity round trip; a new pick call overwrites both
   * fields.
   */
  private var pendingResult: Result? = null
  private var pendingName: String? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    // The channel name must match the one used on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xyz.evvotia/voice_cloning")
    channel.setMethodCallHandler(this)
    
    db = VoiceDatabase.getInstance(context)
    voiceCloneTts = VoiceCloneTts(context)
    voiceCloneTts.initialize() // Initialize the TTS engine
    shareManager = ShareManager(context)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Registering here is what routes the picker's reply to onActivityResult; reattachment
    // registers again on the new binding.
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivity() {
    // While null, requestPermission and pickAndImportAudioVoice answer NO_ACTIVITY.
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
    // 2002 is the request code pickAndImportAudioVoice starts the chooser with; other codes return
    // false so other listeners can take them.
    if (requestCode == 2002) {
      val result = pendingResult
      // Taking and clearing the Result up front means it is answered only once.
      pendingResult = null
      
      if (resultCode == Activity.RESULT_OK && intent?.data != null) {
        val uri = intent.data!!
        var name = intent.getStringExtra("extra_voice_name")
        if (name == null) {
          // Fallback name from the last three digits of the clock, so a time ending in 123 gives
          // Imported_Voice_123; importPickedAudio still prefers pendingName when one is set.
          name = "Imported_Voice_${System.currentTimeMillis() % 1000}"
        }
        importPickedAudio(uri, name, result)
      } else {
        // With no pick pending the Result is null and nothing is answered.
        result?.error("PICK_CANCELLED", "User cancelled audio selection", null)
      }
      return true
    }
    return false
  }

  /**
   * Each branch answers the Result once, either here or later from a coroutine; a missing required
   * argument answers ARG_ERROR and returns.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "checkPermission" -> {
        val perm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        result.success(perm == PackageManager.PERMISSION_GRANTED)
      }
      "requestPermission" -> {
        if (activity != null) {
          // Answers null at once, before the user decides; the outcome is not reported through
          // this plugin, so callers can follow up with checkPermission.
          ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.RECORD_AUDIO), 1001)
          result.success(null)
        } else {
          result.error("NO_ACTIVITY", "Activity is not attached", null)
        }
      }
      "recordVoice" -> {
        // The return inside run leaves onMethodCall itself, so no further argument is read.
        val name = call.argument<String>("name") ?: run {
          result.error("ARG_ERROR", "Name is required", null)
          return
        }
        recordVoice(name, result)
      }
      "pickAndImportAudioVoice" -> {
        val name = call.argument<String>("name") ?: run {
          result.error("ARG_ERROR", "Name is required", null)
          return
        }
        pickAndImportAudioVoice(name, result)
      }
      "importAudioVoice" -> {
        val name = call.argument<String>("name") ?: run {
          result.error("ARG_ERROR", "Name is required", null)
          return
        }
        val filePath = call.argument<String>("filePath") ?: run {
          result.error("ARG_ERROR", "FilePath is required", null)
          return
        }
        importAudioVoice(name, filePath, result)
      }
      "deleteVoice" -> {
        val name = call.argument<String>("name") ?: run {
          result.error("ARG_ERROR", "Name is required", null)
          return
        }
        deleteVoice(name, result)
      }
      "getVoices" -> {
        getVoices(result)
      }
      "previewSpeech" -> {
        val text = call.argument<String>("text") ?: run {
          result.error("ARG_ERROR", "Text is required", null)
          return
        }
        val voiceName = call.argument<String>("voiceName") ?: run {
          result.error("ARG_ERROR", "Voice name is required", null)
          return
        }
        // Dart doubles arrive as Double, default to 1.0 when absent and are narrowed to Float.
        val pitch = (call.argument<Double>("pitch") ?: 1.0).toFloat()
        val rate = (call.argument<Double>("rate") ?: 1.0).toFloat()
        previewSpeech(text, voiceName, pitch, rate, result)
      }
      "stopPreview" -> {
        // Answers true regardless of whether anything was playing.
        voiceCloneTts.stopSpeech()
        previewPlayer.pause()
        result.success(true)
      }
      "shareSpeech" -> {
        val text = call.argument<String>("text") ?: run {
          result.error("ARG_ERROR", "Text is required", null)
          return
        }
        val voiceName = call.argument<String>("voiceName") ?: run {
          result.error("ARG_ERROR", "Voice name is required", null)
          return
        }
        // A null or unrecognised target is passed on and becomes a null package in shareSpeech.
        val target = call.argument<String>("target") // e.g. "whatsapp" or "telegram"
        val pitch = (call.argument<Double>("pitch") ?: 1.0).toFloat()
        val rate = (call.argument<Double>("rate") ?: 1.0).toFloat()
        shareSpeech(text, voiceName, target, pitch, rate, result)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Records, stores and profiles a new voice in order: a 5-second capture to a cache file, a copy
   * into cloned_voices, embedding extraction and profile creation on the Default dispatcher, then
   * a database insert.
   */
  private fun recordVoice(name: String, result: Result) {
    scope.launch {
      try {
        val voicesDir = File(context.filesDir, "cloned_voices")
        if (!voicesDir.exists()) voicesDir.mkdirs()
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "My voice!" gives My_voice_.wav; different names can map to one file, which the copy
        // then overwrites.
        val destFile = File(voicesDir, "${name.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.wav")
        
        // The millisecond timestamp keeps successive recordings from sharing a cache file.
        val tempFile = File(context.cacheDir, "voice_record_${System.currentTimeMillis()}.wav")
        
        // Record for 5 seconds
        recorder.recordFor(tempFile, 5000)
        
        // Copy to the cloned voices dir
        tempFile.copyTo(destFile, overwrite = true)
        tempFile.delete()
        
        // Extract speaker embedding
        val embedding = withContext(Dispatchers.Default) {
          // Reads from destFile, so it must come after the copy.
          voiceCloneTts.extractSpeakerEmbedding(destFile.absolutePath)
        }
        
        // Create the voice profile for this speaker
        withContext(Dispatchers.Default) {
          voiceCloneTts.createVoiceProfile(destFile.absolutePath, name)
        }
        
        // Store in DB
        val buffer = ByteBuffer.allocate(embedding.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        embedding.forEach { buffer.putFloat(it) }
        val entity = VoiceEntity(name = name, embedding = buffer.array())
        // The row keeps the name as given, not the sanitised file name.
        db.voiceDao().insert(entity)
        
        // The Result is answered on the main dispatcher, as the engine requires.
        withContext(main) { result.success(true) }
      } catch (e: Exception) {
        withContext(main) { result.error("RECORD_ERROR", e.message ?: "Failed to record voice", null) }
      }
    }
  }

  /**
   * Only starts the chooser; the Result is answered later, from onActivityResult through
   * importPickedAudio, or here if the chooser cannot start.
   */
  private fun pickAndImportAudioVoice(name: String, result: Result) {
    if (activity == null) {
      result.error("NO_ACTIVITY", "Activity is not attached", null)
      return
    }

    pendingResult = result
    pendingName = name
    
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.type = "audio/*"
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
        "audio/*", "application/ogg", "video/mp4", "audio/mp4", "audio/mpeg", "audio/wav",
        "audio/x-wav", "audio/m4a", "audio/aac"
    ))

    try {
      activity!!.startActivityForResult(Intent.createChooser(intent, "Select Audio File to Clone"), 2002)
    } catch (e: Exception) {
      // Clearing both fields keeps a later activity result from answering a Result that already
      // received this error.
      pendingResult = null
      pendingName = null
      result.error("PICK_ERROR", e.message ?: "Failed to open audio picker", null)
    }
  }

  /**
   * The Result may be null when no pick was pending; every reply uses a safe call.
   */
  private fun importPickedAudio(uri: Uri, name: String, result: Result?) {
    // The name given at pick time wins over the intent extra or the fallback name.
    val voiceName = pendingName ?: name
    pendingName = null

    scope.launch {
      try {
        // The picked content is copied to a cache file because the converter works on files.
        val tempRawFile = File(context.cacheDir, "imported_raw_${System.currentTimeMillis()}")
        // If no stream can be opened, no file is written and the size check below answers
        // FILE_ERROR.
        context.contentResolver.openInputStream(uri)?.use { input ->
          tempRawFile.outputStream().use { output ->
            input.copyTo(output)
          }
        }

        // Under 100 bytes is treated as an unreadable pick.
        if (!tempRawFile.exists() || tempRawFile.length() < 100) {
          tempRawFile.delete()
          withContext(main) { result?.error("FILE_ERROR", "Failed to read audio file", null) }
          return@launch
        }

        val voicesDir = File(context.filesDir, "cloned_voices")
        if (!voicesDir.exists()) voicesDir.mkdirs()
        val destFile = File(voicesDir, "${voiceName.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.wav")

        val converted = audioConverter.convertToPcm(tempRawFile, destFile)
        // The raw copy is removed whether or not conversion succeeded.
        tempRawFile.delete()

        // A file shorter than 44 bytes cannot hold even a canonical WAV header.
        if (!converted || !destFile.exists() || destFile.length() < 44) {
          withContext(main) { result?.error("CONVERT_ERROR", "Failed to convert audio file to 16kHz PCM WAV", null) }
          return@launch
        }

        val embedding = withContext(Dispatchers.Default) {
          voiceCloneTts.extractSpeakerEmbedding(destFile.absolutePath)
        }
        
        // Create the voice profile for this speaker
        withContext(Dispatchers.Default) {
          voiceCloneTts.createVoiceProfile(destFile.absolutePath, voiceName)
        }

        val buffer = ByteBuffer.allocate(embedding.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        embedding.forEach { buffer.putFloat(it) }
        val entity = VoiceEntity(name = voiceName, embedding = buffer.array())
        db.voiceDao().insert(entity)

        withContext(main) { result?.success(true) }
      } catch (e: Exception) {
        withContext(main) { result?.error("IMPORT_ERROR", e.message ?: "Failed to import voice audio", null) }
      }
    }
  }

  /**
   * Follows the same convert, extract, profile and insert steps as the picker import, but reads a
   * caller-supplied path and leaves the source file in place.
   */
  private fun importAudioVoice(name: String, filePath: String, result: Result) {
    scope.launch {
      try {
        val sourceFile = File(filePath)
        // Same 100-byte floor as the picker import.
        if (!sourceFile.exists() || sourceFile.length() < 100) {
          withContext(main) { result.error("FILE_NOT_FOUND", "Source audio file does not exist", null) }
          return@launch
        }
        
        val voicesDir = File(context.filesDir, "cloned_voices")
        if (!voicesDir.exists()) voicesDir.mkdirs()
        val destFile = File(voicesDir, "${name.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.wav")
        
        val converted = audioConverter.convertToPcm(sourceFile, destFile)
        if (!converted || !destFile.exists() || destFile.length() < 44) {
          withContext(main) { result.error("CONVERT_ERROR", "Failed to process audio format", null) }
          return@launch
        }
        
        val embedding = withContext(Dispatchers.Default) {
          voiceCloneTts.extractSpeakerEmbedding(destFile.absolutePath)
        }
        
        // Create the voice profile for this speaker
        withContext(Dispatchers.Default) {
          voiceCloneTts.createVoiceProfile(destFile.absolutePath, name)
        }
        
        val buffer = ByteBuffer.allocate(embedding.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        embedding.forEach { buffer.putFloat(it) }
        val entity = VoiceEntity(name = name, embedding = buffer.array())
        db.voiceDao().insert(entity)
        
        withContext(main) { result.success(true) }
      } catch (e: Exception) {
        withContext(main) { result.error("IMPORT_ERROR", e.message ?: "Failed to import audio voice", null) }
      }
    }
  }

  /**
   * File removal failures are swallowed so the database row is still deleted.
   */
  private fun deleteVoice(name: String, result: Result) {
    scope.launch {
      try {
        // Attempt to delete local wav file if it exists
        val safeName = name.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        // Uses the same sanitising rule as record and import, so the path matches the file they
        // wrote.
        val localWav = File(File(context.filesDir, "cloned_voices"), "$safeName.wav")
        if (localWav.exists()) {
          localWav.delete()
        }
      } catch (e: Exception) {
        // Ignore wav file deletion errors
      }
      // Deletes by the unsanitised name, matching what the inserts stored.
      db.voiceDao().deleteByName(name)
      withContext(main) { result.success(true) }
    }
  }

  private fun getVoices(result: Result) {
    scope.launch {
      val voices = db.voiceDao().getAll()
      // Sends only name and createdAt per voice; the embedding stays native.
      withContext(main) { result.success(voices.map { mapOf("name" to it.name, "createdAt" to it.createdAt) }) }
    }
  }

  private fun previewSpeech(text: String, voiceName: String, pitch: Float, rate: Float, result: Result) {
    scope.launch {
      try {
        val voiceDao = db.voiceDao()
        // Find voice in DB: first without the "cloned_" prefix, then by the given name
        val actualName = voiceName.removePrefix("cloned_")
        val voice = voiceDao.getByName(actualName) ?: voiceDao.getByName(voiceName)
        
        // Stays null when no row matches, and the engine then receives no embedding.
        var embeddingFloats: FloatArray? = null
        if (voice != null) {
          val bytes = voice.embedding
          // Integer division gives one float per four bytes, e.g. 1024 bytes give 256 floats; this
          // reverses the packing done on insert.
          embeddingFloats = FloatArray(bytes.size / 4)
          ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(embeddingFloats)
        }
        
        // Cancel any current playing speech
        previewPlayer.pause()
        voiceCloneTts.stopSpeech()
        
        withContext(Dispatchers.Default) {
          // The original voiceName, prefix included, goes to the engine; each chunk is written to
          // the player as it arrives, and the Result is answered only once streaming has finished.
          voiceCloneTts.generateSpeechStreaming(text, voiceName, embeddingFloats, pitch, rate) { chunk ->
            previewPlayer.start()
            previewPlayer.write(chunk)
          }
        }
        
        withContext(main) { result.success(true) }
      } catch (e: Exception) {
        withContext(main) { result.error("PREVIEW_ERROR", e.message ?: "Preview failed", null) }
      }
    }
  }

  /**
   * Generates the whole utterance into a cache WAV, tries an Ogg transcode, then hands the file to
   * the share manager.
   */
  private fun shareSpeech(text: String, voiceName: String, target: String?, pitch: Float, rate: Float, result: Result) {
    scope.launch {
      try {
        val voiceDao = db.voiceDao()
        val actualName = voiceName.removePrefix("cloned_")
        val voice = voiceDao.getByName(actualName) ?: voiceDao.getByName(voiceName)
        
        var embeddingFloats: FloatArray? = null
        if (voice != null) {
          val bytes = voice.embedding
          embeddingFloats = FloatArray(bytes.size / 4)
          ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(embeddingFloats)
        }
        
        val cacheDir = context.cacheDir
        val rawFile = File(cacheDir, "gen_${System.currentTimeMillis()}.wav")
        
        val generated = withContext(Dispatchers.Default) {
          voiceCloneTts.generateSpeechToFile(text, voiceName, embeddingFloats, rawFile, pitch, rate)
        }
        
        // A false return from generation answers GEN_ERROR without sharing.
        if (!generated) {
          withContext(main) { result.error("GEN_ERROR", "Failed to generate speech", null) }
          return@launch
        }
        
        // Transcode to Ogg for sharing, falling back to the raw WAV
        var finalFile = rawFile
        val opusFile = File(cacheDir, "share_${System.currentTimeMillis()}.ogg")
        // If conversion reports failure or leaves no file, the WAV is shared instead.
        val opusConverted = audioConverter.convertToOpus(rawFile, opusFile)
        if (opusConverted && opusFile.exists()) {
          finalFile = opusFile
        }
        
        // Only "whatsapp" and "telegram" map to a package; anything else leaves the choice to
        // shareManager with a null package.
        val targetPackage = when (target) {
          "whatsapp" -> "com.whatsapp"
          "telegram" -> "org.telegram.messenger"
          else -> null
        }
        
        shareManager.shareAudio(finalFile, targetPackage)
        withContext(main) { result.success(true) }
      } catch (e: Exception) {
        withContext(main) { result.error("SHARE_ERROR", e.message ?: "Share failed", null) }
      }
    }
  }

  /**
   * Unregistering the handler stops new calls; cancelling the scope cancels running jobs, then the
   * TTS engine and preview player are released.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    scope.cancel()
    voiceCloneTts.release()
    previewPlayer.stop()
  }
}
