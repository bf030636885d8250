/*
 * Shows a map whose style comes from a URL, with a toolbar tinted and titled from fragment
 * arguments. newInstance packs the color, style URL and title into a Bundle. onCreate reads them
 * back into sectionColor, a darker shade and sectionTitle, which prepareNavigation then uses for
 * the toolbar while hiding the bottom navigation. initMapbox sets up the map and shows a loading
 * indicator until the style finishes loading.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.toast

class MapboxFragmentFromStyle : MapBoxMapFragment() {

    var showNavig = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also { arg ->
            sectionColor = arg.getInt(SECTION_COLOR)
            // The dark shade is derived from the color just read, so both are set only when
            // arguments exist.
            sectionColorDark = ColorsUtils.darken(sectionColor, 12)
        }
        arguments?.also { arg ->
            arg.getString(SECTION_TITLE)?.also { sectionTitle = it }
        }
        arguments?.also { arg ->
            showNavig = arg.getBoolean("SHOW_NAVIGATION")
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(sectionColor, sectionTitle, true)
        }
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun initMapbox(first: Boolean) {
        // Returns when the fragment is detached or the map is not ready, so no loading indicator
        // is shown.
        if (context == null || mapBoxMap == null) {
            return
        }
        mapBoxMap?.getStyle { enableLocationComponent(it) }
        mapBoxMap?.uiSettings?.apply {
            isRotateGesturesEnabled = false
            isAttributionEnabled = false
            isLogoEnabled = false
        }

        view!!.findViewById<MapView>(R.id.mapBoxMapView)?.apply {
            // If the map fails to load, the user sees a toast and the fragment is left through a
            // back press.
            addOnDidFailLoadingMapListener {
                appContext.toast("Mapu se nepodařilo zobrazit, zkuste to prosím později.")
                activity?.onBackPressed()
            }
        }
        // Only the style-loaded callback below calls hideLoading, so without a STYLE_URL argument
        // the indicator stays visible.
        showLoading()
        arguments?.also { arg ->
            arg.getString(STYLE_URL)?.also {
                mapBoxMap?.setStyle(Style.Builder().fromUri(it)) { hideLoading() }
            }
        }
    }

    companion object {
        const val STYLE_URL = "STYLE_URL"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val SECTION_TITLE = "SECTION_TITLE"
        fun newInstance(section: SectionBrief, styleUrl: String?): MapboxFragmentFromStyle {
            return MapboxFragmentFromStyle().apply {
                arguments = Bundle().apply {
                    // The stored color is always the app's primary color, not one taken from the
                    // section.
                    putInt(SECTION_COLOR, appContext.getETColor(R.color.primaryEtColor))
                    putString(STYLE_URL, styleUrl)
                    putString(SECTION_TITLE, section.title)
                }
            }
        }
    }
}
