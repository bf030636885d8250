// Stand-in for the Mapbox Maps SDK's OnMapReadyCallback (see MapView.kt: the real SDK cannot run here).
package com.mapbox.mapboxsdk.maps

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
