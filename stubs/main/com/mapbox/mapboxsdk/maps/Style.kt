// Stand-in for the Mapbox Maps SDK's Style (see MapView.kt: the real SDK cannot run here). A style is
// the JSON document loaded from its URI; nothing is drawn from it.
package com.mapbox.mapboxsdk.maps

class Style internal constructor(val uri: String, val json: String) {

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String): Builder {
            this.uri = uri
            return this
        }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
