package cz.jalmevel.cityguide.fragment

/**
 * The parent of a LocationPickerFragment: it gets the picked location, and back() when the picker
 * closes.
 */
interface ILocationPickerFragment {
    /**
     * Either value is null when its field held no number.
     */
    fun locationPicked(lat: Double?, lon: Double?)

    /**
     * Called whenever the picker is destroyed, whether or not a location was confirmed.
     */
    fun back()
}
