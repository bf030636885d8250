package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.visible
import pub.devrel.easypermissions.EasyPermissions

/**
 * A screen with a Mapbox map. The map comes asynchronously; subclasses set it up in initMapbox.
 */
open class MapBoxMapFragment : BaseFragment() {

    /**
     * Computed once, at construction, from the initial sectionColor; a later change to
     * sectionColor does not update it.
     */
    var sectionColorDark: Int = ColorsUtils.darken(sectionColor, 12)
    var mapBoxMap: MapboxMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MapView>(R.id.mapBoxMapView)?.getMapAsync { map ->
            // The map of a view that is no longer this fragment's view is dropped.
            if (this@MapBoxMapFragment.view !== view) return@getMapAsync
            mapBoxMap = map
            // Only called when the map of the current view is ready.
            initMapbox(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is dropped with its view, so it is null from here until the next view's map is
        // ready.
        mapBoxMap = null
    }

    /**
     * Called when the map is ready.
     */
    open fun initMapbox(first: Boolean) {}

    /**
     * Shows the user's location on the map, only when the location permission is granted.
     */
    fun enableLocationComponent(style: Style) {
        // A detached fragment has no context and does nothing.
        val context = context ?: return
        // Without the permission this returns quietly and does not ask for it.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }
        // Does nothing while the map is not ready yet.
        mapBoxMap?.locationComponent?.apply {
            activateLocationComponent(context, style)
            isLocationComponentEnabled = true
        }
    }

    fun showLoading() {
        // Does nothing when there is no view.
        view?.findViewById<ProgressBar>(R.id.mapProgressBar)?.visible(true)
    }

    fun hideLoading() {
        view?.findViewById<ProgressBar>(R.id.mapProgressBar)?.visible(false)
    }
}
