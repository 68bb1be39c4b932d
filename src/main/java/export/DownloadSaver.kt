package export

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

object DownloadSaver {

    /** Copy [file] to the Downloads folder under the name [target].
     *  On API 29+ the file is read as text and stored through MediaStore. */
    @Throws(IOException::class)
    fun saveFileToDownloads(
        context: Context,
        file: File,
        target: String,
        mime: String,
    ): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insertDownloadEntry(context, file.readText(), target, mime)
        } else {
            // copyTo with overwrite false throws if a file named target already exists in the
            // app's external Downloads folder.
            file.copyTo(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), target), false).toString()
        }
    }

    /** Save a UTF-8 [text] string to the Downloads folder under
     *  [name] with the given [mime] type. Returns the location of the
     *  saved entry. */
    fun saveToDownloads(
        context: Context,
        text: String,
        name: String,
        mime: String,
    ): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insertDownloadEntry(context, text, name, mime)
        } else {
            writeLegacyFile(context, name, text)
        }
    }

    /** MediaStore path for API 29+. */
    fun insertDownloadEntry(
        context: Context,
        content: String,
        displayName: String,
        mimeType: String,
    ): String {
        val contentValues =
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.IS_PENDING, true)
            }
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val uri = resolver.insert(collection, contentValues)
            ?: throw IOException("Failed to access storage")
        // openOutputStream may return null; the non-null assertion turns that into a
        // NullPointerException after the pending entry was already inserted.
        resolver.openOutputStream(uri).use {
            it!!.write(content.toByteArray())
            // Clearing IS_PENDING only after the bytes are written keeps other apps from seeing a
            // half-written file.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
            resolver.update(uri, contentValues, null, null)
        }
        // The returned string is the content URI with its last segment swapped for the display
        // name, e.g. ".../downloads/42" becomes ".../downloads/report.json".
        return uri.toString().replaceAfterLast("/", displayName)
    }

    /** Plain-file path for pre-API-29 (legacy external files). */
    fun writeLegacyFile(
        context: Context,
        displayName: String,
        content: String,
    ): String {
        val file =
            File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                displayName,
            )
        // writeText overwrites any existing file of the same name without warning.
        file.writeText(content)
        return file.toString()
    }
}
