package cz.jalmevel.cityguide.utils

import android.content.Context
import cz.jalmevel.et_kutils.appContext
import java.util.UUID

/**
 * The id under which the servers know this installation, made once and kept in the preferences.
 */
object OneSignalUtils {
    val id: String
        get() {
            val prefs = appContext.getSharedPreferences("onesignal", Context.MODE_PRIVATE)
            // The first read creates and stores a random UUID, and later reads return that same
            // value. Clearing app data produces a new id.
            return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        }
}

object FirebaseAuthUtils {
    enum class LoginTypes { GOOGLE, EMAIL_LINK }
}
