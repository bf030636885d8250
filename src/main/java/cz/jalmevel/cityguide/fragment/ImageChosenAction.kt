/*
 * Writes a picked image path into one numbered slot of the fragment's image path list.
 */
package cz.jalmevel.cityguide.fragment

internal class ImageChosenAction(private val callback: ImagesChosenCallback) : (Int, String) -> Unit {
    override fun invoke(index: Int, path: String) {
        with(callback.fragment.imagePickerPaths) {
            // The old path is dropped only if the slot exists, so index 2 in a two-item list just
            // appends.
            if (size > index) {
                removeAt(index)
            }
            add(index, path)
        }
    }
}
