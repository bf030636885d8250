/*
 * A photo slot widget and its delegate. bind shows the local file at imagePath first, else
 * imageUrl, else an add icon. A tap on the image goes to btnOnClick and the delete button goes to
 * the delegate. The delegate methods have empty defaults, so implementers override only what they
 * need.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_image_pick.view.*
import java.io.File

interface IImagePicker2Delegate {
    fun photoChanged(path: String?, thumbnailPath: String?) {}
    fun onDeleteClick() {}
    fun onOpenClick() {}
}

/**
 * A photo slot: a picked file (imagePath) or a server photo (imageUrl), or empty to add one.
 */
class ImagePickWidget2(key: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, key) {
    var showDelete: Boolean = false
    var imagePath: String? = null
    var imageUrl: String? = null
    private var btnOnClick: View.OnClickListener? = null
    private var delegate: IImagePicker2Delegate? = null

    fun setBtnOnClick(listener: View.OnClickListener?) {
        btnOnClick = listener
    }

    fun setDelegate(delegate: IImagePicker2Delegate) {
        this.delegate = delegate
    }

    /**
     * Clears both sources, so the next bind shows the add icon.
     */
    fun cleanPicture() {
        imagePath = null
        imageUrl = null
    }

    override fun getViewLayoutId() = R.layout.widget_image_pick

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            val source: Any? = imagePath?.let { File(it) } ?: imageUrl
            // Cancels a pending load into this recycled view; otherwise an older image could
            // arrive after the add icon is set.
            GlideApp.with(this).clear(pickImage)
            if (source == null) pickImage.setImageResource(R.drawable.ic_add) else GlideApp.with(this).load(source).placeholder(R.drawable.placeholder).into(pickImage)
            pickImage.setOnClickListener(btnOnClick)
            pickDelete.visible(showDelete)
            // The delegate is read at tap time, so one set after binding still gets the click.
            pickDelete.setOnClickListener { delegate?.onDeleteClick() }
        }
    }
}
