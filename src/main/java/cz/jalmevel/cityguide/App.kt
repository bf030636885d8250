/*
 * Fills the process-wide singletons when the app starts: the shared context, the city config and
 * the Room database. Other code reads them through the companion object, so reading them before
 * onCreate throws.
 */
package cz.jalmevel.cityguide

import android.app.Application
import androidx.room.Room
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.et_kutils.appContext

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        config = cz.jalmevel.demo.Config()
        database = Room.databaseBuilder(this, AppDatabase::class.java, "cityguide.db").build()
    }

    companion object {
        lateinit var config: Config
        private lateinit var database: AppDatabase

        fun getDatabase() = database
    }
}
