/*
 * Keeps user settings in the "cityguide" shared preferences. The dashboard order is a string set,
 * the event filters and the SMS user are Moshi JSON, and the SMS code is a plain string. Each
 * getter reads the preferences again and each setter writes with apply, so the next read sees the
 * change at once and there is no in-memory cache.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.preparator.SMSRegistrationUser
import cz.jalmevel.et_kutils.appContext
import java.util.TreeMap

object CityguidePrefs {
    /**
     * A getter, so appContext is read only when used; it must be set before the first access.
     */
    private val prefs get() = appContext.getSharedPreferences("cityguide", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val userAdapter = moshi.adapter(SMSRegistrationUser::class.java)
    /**
     * Built with Types because the Map<String, Set<String>> generics are erased at runtime.
     */
    private val filtersAdapter = moshi.adapter<Map<String, Set<String>>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Types.newParameterizedType(Set::class.java, String::class.java))
    )

    /**
     * Positions of the dashboard sections by section guid, as the user ordered them.
     */
    val dashboardMap: Map<Long, Int>
        get() = prefs.getStringSet("dashboard", null)?.associate { it.substringBefore(':').toLong() to it.substringAfter(':').toInt() } ?: mapOf()

    /**
     * Each entry is stored as "guid:position", so guid 12 at position 3 becomes "12:3", and
     * dashboardMap splits each entry at ':'. A string set keeps no order, which is why the
     * position travels inside the entry.
     */
    fun saveDashboardMap(map: MutableMap<Long, Int>) {
        prefs.edit().putStringSet("dashboard", map.map { "${it.key}:${it.value}" }.toSet()).apply()
    }

    /**
     * The user's event filters: a filter's name to the tags it matches.
     */
    var newEventsFilter: TreeMap<String, Set<String>>?
        get() = prefs.getString("newEventsFilter", null)?.let { filtersAdapter.fromJson(it) }?.let { TreeMap(it) }
        set(value) {
            // Writing null removes the key, so the getter then returns null.
            prefs.edit().putString("newEventsFilter", value?.let { filtersAdapter.toJson(it) }).apply()
        }

    fun removeNewEventsFilter(key: String) {
        // Reads the whole map, drops the key and writes the map back. Removing the last filter
        // stores an empty map, not null. With nothing stored, null is written again.
        newEventsFilter = newEventsFilter?.also { it.remove(key) }
    }

    var userForSMS: SMSRegistrationUser?
        get() = prefs.getString("userForSMS", null)?.let { userAdapter.fromJson(it) }
        set(value) {
            // The user is stored as JSON; null removes it.
            prefs.edit().putString("userForSMS", value?.let { userAdapter.toJson(it) }).apply()
        }

    var SMSCode: String?
        get() = prefs.getString("SMSCode", null)
        set(value) {
            // Null removes the stored code.
            prefs.edit().putString("SMSCode", value).apply()
        }
}
