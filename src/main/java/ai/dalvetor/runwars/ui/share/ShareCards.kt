/*
 * Saves a rendered PNG into the app cache and offers it through the system chooser. savePng must
 * run first: it writes the file on the IO dispatcher and returns the content Uri that share then
 * grants read access to.
 */
package ai.dalvetor.runwars.ui.share

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Share cards: the PNG is written into the cache folder that res/xml/file_paths.xml exposes
 * (cacheDir/share/) and handed to the system chooser through the app's FileProvider.
 */
object ShareCards {

    /** Writes [bytes] as `name.png` and returns its FileProvider Uri. */
    suspend fun savePng(context: Context, bytes: ByteArray, name: String): Uri = withContext(Dispatchers.IO) {
        // mkdirs does nothing when the folder already exists. A file with the same name is
        // overwritten.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "$name.png")
        file.writeBytes(bytes)
        // The authority must match the provider declared for this package, or getUriForFile
        // throws.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Opens the system chooser with an image intent that may read [uri]. */
    fun share(context: Context, uri: Uri, chooserTitle: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The Uri is set as ClipData as well as the extra, so the read grant flag covers it
            // when the chooser passes the intent on.
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, chooserTitle)
        // Starting an activity from a context that is not an Activity requires a new task.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
