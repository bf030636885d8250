// Stand-in for the Mapbox Maps SDK's MapView (com.mapbox.mapboxsdk:mapbox-android-sdk). The real SDK
// renders with native code, which cannot run here: this view is a plain FrameLayout that draws
// nothing. It hands out its MapboxMap and reports failed style loads, as the real one does.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val map = MapboxMap(this)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()

    /**
     * Hands the map to the callback later, on the main thread.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        // Always posted; the SDK calls back directly once its map is ready.
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners.add(listener)
    }

    internal fun onDidFailLoadingMap(errorMessage: String) {
        failListeners.toList().forEach { it.onDidFailLoadingMap(errorMessage) }
    }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }
}
