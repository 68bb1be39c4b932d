package reporting

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File

object LogReportUtil {
    /**
     * Offers [file] (under the app's external files dir) to the apps that take a shared file, through
     * the manifest's file provider.
     */
    @JvmStatic
    fun sendLogReport(activity: FragmentActivity, file: File) {
        // The authority must match the provider declared in the manifest, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".xray.files", file)
        // The read grant lets the receiving app open the content URI without a permission of its
        // own.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is titled with the file name.
        activity.startActivity(Intent.createChooser(send, file.name))
    }
}
