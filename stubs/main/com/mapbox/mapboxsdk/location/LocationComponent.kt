// Stand-in for the Mapbox Maps SDK's LocationComponent (see maps/MapView.kt: the real SDK cannot run
// here). It only keeps its state; as in the real SDK, it must be activated before it is enabled.
package com.mapbox.mapboxsdk.location

import android.content.Context
import com.mapbox.mapboxsdk.maps.Style

class LocationComponent internal constructor() {

    var isLocationComponentActivated = false
        private set

    var isLocationComponentEnabled = false
        set(value) {
            // IllegalStateException here; the SDK throws LocationComponentNotInitializedException.
            check(isLocationComponentActivated) { "The location component is not activated" }
            field = value
        }

    @Suppress("UNUSED_PARAMETER")
    fun activateLocationComponent(context: Context, style: Style) {
        isLocationComponentActivated = true
    }
}
