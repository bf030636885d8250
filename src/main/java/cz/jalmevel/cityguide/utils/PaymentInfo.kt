/*
 * Holds payment details as a Serializable data class and converts them to and from JSON through
 * Moshi's reflection-based Kotlin adapter. The field names are fixed by the @Json annotations.
 */
package cz.jalmevel.cityguide.utils

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.Serializable

data class PaymentInfo(
    // Account number
    @Json(name = "account") var account: String? = null,
    // Amount
    @Json(name = "amount") var amount: Float? = null,
    // Variable symbol
    @Json(name = "variableSymbol") var variableSymbol: String? = null,
    // Message
    @Json(name = "message") var message: String? = null

) : Serializable {
    // Creating JSON from PaymentInfo
    fun toJson(): String {
        // A new Moshi instance and adapter are built on every call; KotlinJsonAdapterFactory lets
        // Moshi use the Kotlin constructor defaults and nullability.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter(PaymentInfo::class.java)

        return jsonAdapter.toJson(this)
    }

    companion object {

        // Parsing JSON to PaymentInfo
        fun fromJson(json: String): PaymentInfo? {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val jsonAdapter = moshi.adapter(PaymentInfo::class.java)

            // Malformed JSON or type mismatches yield null instead of an exception, so callers
            // cannot tell bad input from a JSON null.
            return try {
                jsonAdapter.fromJson(json)
            } catch (e: Exception) {
                null
            }
        }
    }
}
