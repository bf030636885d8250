// Stand-in for the Mapbox Maps SDK's MapboxMap (see MapView.kt: the real SDK cannot run here). It loads
// the style document of setStyle for real and reports the result as the real map does: the style to
// its callbacks, or the error to the map view's fail-loading listeners.
package com.mapbox.mapboxsdk.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.location.LocationComponent
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

class MapboxMap internal constructor(private val mapView: MapView) {

    val uiSettings = UiSettings()
    val locationComponent = LocationComponent()

    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadedStyle: Style? = null
    private val styleWaiters = mutableListOf<Style.OnStyleLoaded>()
    private var styleRequest = 0

    /**
     * Gives the loaded style to the callback now, or once a style has loaded.
     */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        val style = loadedStyle
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style)
        } else {
            styleWaiters.add(onStyleLoaded)
        }
    }

    /**
     * Loads the style document on a background thread and reports on the main thread. Only the
     * latest request is reported.
     */
    fun setStyle(builder: Style.Builder, onStyleLoaded: Style.OnStyleLoaded) {
        val request = ++styleRequest
        loadedStyle = null
        val uri = builder.uri
        thread {
            val result = runCatching { loadStyle(uri) }
            mainHandler.post {
                if (request != styleRequest) return@post
                result.onSuccess { style ->
                    loadedStyle = style
                    onStyleLoaded.onStyleLoaded(style)
                    val waiters = styleWaiters.toList()
                    styleWaiters.clear()
                    waiters.forEach { it.onStyleLoaded(style) }
                }.onFailure {
                    mapView.onDidFailLoadingMap("Failed to load the style from $uri: $it")
                }
            }
        }
    }

    private fun loadStyle(uri: String?): Style {
        requireNotNull(uri) { "No style URI" }
        val connection = URL(uri).openConnection().apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        val json = connection.getInputStream().bufferedReader().use { it.readText() }
        // Throws unless the document is a JSON object.
        JSONObject(json)
        return Style(uri, json)
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
