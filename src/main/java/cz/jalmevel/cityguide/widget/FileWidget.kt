/*
 * A row for one attached file. It shows the hint while uri is null, otherwise the file name, and
 * shows the close button only when onCloseClickListener is set. textValue and file query the
 * content provider each time they are read, so the I/O runs on the calling thread.
 */
package cz.jalmevel.cityguide.widget

import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_file.view.*
import java.io.File

/**
 * An attached file, or with no uri an empty slot for one.
 */
class FileWidget(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {
    var uri: Uri? = null
    var hint: String = ""
    var onCloseClickListener: View.OnClickListener? = null
    private var name: String? = null

    fun setName(name: String?) {
        this.name = name
    }

    /**
     * The name given, else the picked file's display name.
     */
    val textValue: String?
        get() = name ?: uri?.takeIf { it.scheme == "content" }?.let { uri ->
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // Only the first row is read. A cursor with no rows gives null, which falls back
                // to lastPathSegment.
                if (it.moveToFirst()) it.getString(0) else null
            }
        } ?: uri?.lastPathSegment

    /**
     * A local copy of the picked file, to be read for sending.
     */
    val file: File?
        get() {
            val uri = uri ?: return null
            // A file uri already names a readable path, so no copy is made.
            if (uri.scheme == "file") return uri.path?.let { File(it) }
            // The copy is named after the display name, else "attachment.pdf". A cached file with
            // the same name is overwritten.
            val copy = File(appContext.cacheDir, textValue ?: "attachment.pdf")
            // When the provider gives no stream, nothing is written and null is returned.
            appContext.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } } ?: return null
            return copy
        }

    override fun getViewLayoutId() = R.layout.widget_file

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            fileName.text = if (uri == null) hint else textValue
            fileClose.visible(onCloseClickListener != null)
            fileClose.setOnClickListener(onCloseClickListener)
            setOnClickListener(onClickListener)
        }
    }
}
