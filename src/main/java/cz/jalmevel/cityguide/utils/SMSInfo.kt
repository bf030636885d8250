/*
 * Holds an SMS recipient and message text and converts them to and from JSON with Moshi, mapped by
 * the @Json names.
 */
package cz.jalmevel.cityguide.utils

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.Serializable

data class SMSInfo(
    // Receiver phone number
    @Json(name = "phone") var phone: String? = null,
    // Message text
    @Json(name = "text") var text: String? = null

) : Serializable {
    // Creating JSON from SMSInfo
    fun toJson(): String {
        // The Moshi instance and adapter are rebuilt on each call rather than shared.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter(SMSInfo::class.java)

        return jsonAdapter.toJson(this)
    }

    companion object {

        // Parsing JSON to SMSInfo
        fun fromJson(json: String): SMSInfo? {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val jsonAdapter = moshi.adapter(SMSInfo::class.java)

            // Any exception thrown while parsing is turned into null, so invalid input shows up
            // the same way as a JSON null.
            return try {
                jsonAdapter.fromJson(json)
            } catch (e: Exception) {
                null
            }
        }
    }
}
