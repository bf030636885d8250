package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback

/**
 * Picks an image from the gallery or the camera for a fragment (kbeanie multipicker). The fragment
 * passes its activity results and instance state on, so a camera photo also arrives after the
 * fragment was recreated.
 */
class EternalPickerHelper(private val fragment: Fragment, private val callback: ImagePickerCallback) {

    private var imagePicker: ImagePicker? = null
    private var cameraPicker: CameraImagePicker? = null
    private var cameraOutputPath: String? = null

    fun setupGalleryPicker() {
        // Must run before pickGallery, which otherwise does nothing.
        imagePicker = ImagePicker(fragment).apply { setImagePickerCallback(callback) }
    }

    fun pickGallery() {
        imagePicker?.pickImage()
    }

    fun setupCameraPicker() {
        cameraPicker = CameraImagePicker(fragment).apply { setImagePickerCallback(callback) }
    }

    fun pickCamera() {
        // The returned path is kept so that saveInstanceState can carry it across recreation.
        cameraOutputPath = cameraPicker?.pickImage()
    }

    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed picks are dropped, and the callback is never called.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            Picker.PICK_IMAGE_DEVICE -> {
                // The gallery picker holds no state, so a new one can take a result meant for the
                // old one.
                if (imagePicker == null) {
                    setupGalleryPicker()
                }
                imagePicker?.submit(data)
            }
            Picker.PICK_IMAGE_CAMERA -> {
                // After recreation the picker is new and needs the path the photo was written to;
                // without that path there is no photo to hand over.
                if (cameraPicker == null) {
                    val path = cameraOutputPath ?: return
                    setupCameraPicker()
                    cameraPicker?.reinitialize(path)
                }
                cameraPicker?.submit(data)
            }
        }
    }

    fun loadInstanceState(state: Bundle?) {
        // Only overwrites when a path was saved; a null state keeps the current path.
        state?.getString(KEY_CAMERA_OUTPUT_PATH)?.let { cameraOutputPath = it }
    }

    fun saveInstanceState(outState: Bundle) {
        // Written only after a camera pick has started.
        cameraOutputPath?.let { outState.putString(KEY_CAMERA_OUTPUT_PATH, it) }
    }

    companion object {
        private const val KEY_CAMERA_OUTPUT_PATH = "KEY_CAMERA_OUTPUT_PATH"
    }
}
