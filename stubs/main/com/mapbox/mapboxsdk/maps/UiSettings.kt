// Stand-in for the Mapbox Maps SDK's UiSettings (see MapView.kt: the real SDK cannot run here). It only
// keeps the settings.
package com.mapbox.mapboxsdk.maps

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
}
