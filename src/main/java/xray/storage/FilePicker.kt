/*
 * Opens a system chooser for openable content of a given MIME type and reads the chosen file back
 * as text. pickFile starts the chooser with PICK_RESULT_CODE on the fragment's behalf. In the
 * result callback, isPickResult must check that code and RESULT_OK before readPickedFile opens the
 * returned URI.
 */
package xray.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class FilePicker {
    companion object {
        fun pickFile(activity: FragmentActivity, fragment: Fragment, type: String = "*/*") {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = type
            val chooserIntent = Intent.createChooser(intent, "Choose a file");
            activity.startActivityFromFragment(fragment, chooserIntent, PICK_RESULT_CODE)
        }

        fun readPickedFile(context: Context, data: Intent): String {
            val uri = data.data ?: throw IllegalArgumentException("Intent data url is missing")
            // A missing data URI throws IllegalArgumentException; the stream is read whole and
            // decoded as UTF-8 by Kotlin's default reader.
            return context.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        }

        fun isPickResult(requestCode: Int, resultCode: Int): Boolean {
            return PICK_RESULT_CODE == requestCode && Activity.RESULT_OK == resultCode
        }

        const val PICK_RESULT_CODE = 10101
    }
}
