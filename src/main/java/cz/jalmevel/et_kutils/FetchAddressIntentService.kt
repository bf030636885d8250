/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking Geocoder lookup
 * stays off the main thread. The caller puts a ResultReceiver under RECEIVER and a Location under
 * LOCATION_DATA_EXTRA. Once the receiver is found, each path sends exactly one result.
 */
package cz.jalmevel.et_kutils

import android.app.IntentService
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import java.util.Locale

/**
 * Finds the address of a location with the Geocoder and sends it to the caller's ResultReceiver:
 * SUCCESS_RESULT with the address lines joined by ", ", or FAILURE_RESULT with an error message,
 * both under RESULT_DATA_KEY.
 */
class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        // With no receiver there is no one to answer, so the intent is dropped.
        val receiver = intent?.getParcelableExtra<ResultReceiver>(RECEIVER) ?: return
        val location = intent.getParcelableExtra<Location>(LOCATION_DATA_EXTRA)
        if (location == null) {
            deliverResult(receiver, FAILURE_RESULT, "No location given")
            return
        }
        val address = try {
            // Asks for at most one address. Any exception the Geocoder throws is caught and
            // reported as a failure.
            Geocoder(this, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            deliverResult(receiver, FAILURE_RESULT, "Geocoder failed: $e")
            return
        }
        // maxAddressLineIndex is -1 for an address without lines, so the range is empty and the
        // text is "". A null address gives null.
        val text = address?.let { a -> (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }.joinToString(", ") }
        // Catches a missing address, an empty one and one with only blank lines.
        if (text.isNullOrBlank()) {
            deliverResult(receiver, FAILURE_RESULT, "No address found for ${location.latitude}, ${location.longitude}")
        } else {
            deliverResult(receiver, SUCCESS_RESULT, text)
        }
    }

    private fun deliverResult(receiver: ResultReceiver, resultCode: Int, message: String) {
        receiver.send(resultCode, Bundle().apply { putString(RESULT_DATA_KEY, message) })
    }

    companion object {
        /**
         * Result codes passed to ResultReceiver.send, which the caller compares against.
         */
        const val SUCCESS_RESULT = 0
        const val FAILURE_RESULT = 1
        const val RECEIVER = "cz.jalmevel.cityguide.locationaddress.RECEIVER"
        const val LOCATION_DATA_EXTRA = "cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA"
        const val RESULT_DATA_KEY = "cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"
    }
}
