package app.share

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Sends an audio file to another app through this app's FileProvider.
 */
class ShareManager(private val context: Context) {
    /**
     * Opens targetPackage's share screen for the file, or the system chooser when it is null.
     */
    fun shareAudio(file: File, targetPackage: String?) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = if (file.extension == "ogg") "audio/ogg" else "audio/wav"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setPackage(targetPackage)
        }
        val launch = if (targetPackage != null) send else Intent.createChooser(send, "Share voice message")
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
    }
}
