package cz.jalmevel.cityguide

import cz.jalmevel.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (see README), not a test: the app in its host, Robolectric, with the stub server
 * running beside it. Writes the rows of -Dstart.sql into the app's database, launches MainActivity,
 * taps the tiles named in -Dstart.tap (comma separated) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val server = StubServer(mapOf(1 to "Kultura", 2 to "Sport", 3 to "Doprava")).start()
        println("Stub server: ${server.url}")
        App.config.clientBaseUrl = server.url
        System.getProperty("start.sql")?.let { path ->
            File(path).readText().split(";").filter { it.isNotBlank() }.forEach { sql(it) }
        }
        val activity = launch()
        // A fixed pause for background loading; waitUntil { true } then only idles the main looper
        // once.
        Thread.sleep(500)
        waitUntil { true }
        println(screen(activity))
        System.getProperty("start.tap")?.split(",")?.filter { it.isNotBlank() }?.forEach { tile ->
            clickText(activity, tile.trim())
            Thread.sleep(1000)
            waitUntil { true }
            println(screen(activity))
        }
        server.stop()
    }
}
