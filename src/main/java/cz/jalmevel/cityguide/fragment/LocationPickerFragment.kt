package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R

/**
 * Latitude and longitude typed by the user, shown over its parent fragment (a child fragment of an
 * ILocationPickerFragment). Confirming hands them to the parent and closes the picker.
 */
class LocationPickerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_location_picker, container, false)
        val latitude = view.findViewById<EditText>(R.id.latitudeEditText)
        val longitude = view.findViewById<EditText>(R.id.longitudeEditText)
        // A coordinate is prefilled only when it was given. newInstance leaves a null one out of
        // the bundle, so a missing key means no value rather than 0.0.
        arguments?.also { arg ->
            if (arg.containsKey(ARG_LAT)) latitude?.setText(arg.getDouble(ARG_LAT).toString())
            if (arg.containsKey(ARG_LON)) longitude?.setText(arg.getDouble(ARG_LON).toString())
        }
        view.findViewById<Button>(R.id.confirmLocationButton)?.setOnClickListener {
            (parentFragment as? ILocationPickerFragment)?.locationPicked(latitude?.toCoordinate(), longitude?.toCoordinate())
            // The picker sits on its parent's back stack, so popping that stack closes the picker
            // itself.
            parentFragmentManager.popBackStack()
        }
        return view
    }

    /**
     * This also runs after a confirm and when the parent goes away, so back() can come right after
     * locationPicked.
     */
    override fun onDestroy() {
        super.onDestroy()
        (parentFragment as? ILocationPickerFragment)?.back()
    }

    /**
     * The typed number, with a decimal comma accepted too; null when the field holds no number.
     */
    private fun EditText.toCoordinate(): Double? = text.toString().trim().replace(',', '.').toDoubleOrNull()

    companion object {
        private const val ARG_LAT = "ARG_LAT"
        private const val ARG_LON = "ARG_LON"

        fun newInstance(lat: Double?, lon: Double?): Fragment {
            return LocationPickerFragment().apply {
                arguments = Bundle().apply {
                    // Null coordinates are left out of the bundle, not stored as a number.
                    lat?.let { putDouble(ARG_LAT, it) }
                    lon?.let { putDouble(ARG_LON, it) }
                }
            }
        }
    }
}
