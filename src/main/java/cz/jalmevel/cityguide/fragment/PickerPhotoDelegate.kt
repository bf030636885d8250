/*
 * Reacts to a photo change in one picker widget by recording the removal either in the fragment's
 * removed-URL list or in its local path list, then redraws the fragment.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

// Keeps removed image URLs & imagePicker paths in sync
internal class PickerPhotoDelegate(
    private val widget: ImagePickWidget2,
    private val fragment: EditorItemFragment,
    private val imagePath: String,
    private val imageUrl: String,
    private val index: Int
) : IImagePicker2Delegate {

    override fun photoChanged(path: String?, thumbnailPath: String?) {
        when (widget.imageUrl) {
            // A widget with no URL shows a local file, so its slot is the index minus the item's
            // photo count plus the removed URLs, e.g. 5 - 3 + 1 = 3.
            null -> fragment.imagePickerPaths.removeAt(index - (fragment.item?.photos?.size ?: 0) + fragment.removedImageUrls.size)
            else -> fragment.removedImageUrls.add(widget.imageUrl!!)
        }
        fragment.showData()
    }

}
