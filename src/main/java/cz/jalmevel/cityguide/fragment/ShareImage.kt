package cz.jalmevel.cityguide.fragment

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * Shares an image file of the app's files dir with another app, through the app's FileProvider
 * (authority "<package>.fileprovider", roots in res/xml/share_paths.xml).
 */
class ShareImage(private val activity: FragmentActivity, private val file: File) {

    fun execute() {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser is shown with no title.
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
