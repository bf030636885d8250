/*
 * Takes the picker's result and passes the first image's original path, together with the
 * fragment's pending slot key, to ImageChosenAction. It then redraws the fragment.
 */
package cz.jalmevel.cityguide.fragment

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.et_kutils.lets

internal class ImagesChosenCallback(
    val fragment: EditorItemFragment
) : ImagePickerCallback {
    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        lets(fragment.pickedKey, images?.firstOrNull()?.originalPath, ImageChosenAction(this))
        fragment.showData()
    }

    override fun onError(message: String?) {
    }
}
