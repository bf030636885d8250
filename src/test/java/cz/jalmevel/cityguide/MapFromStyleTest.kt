/*
 * Tests a map section whose style URL is stored with the section. One test serves the style from a
 * local HttpServer that holds its answer until the test has seen the loading bar, then checks the
 * toolbar, the loading bar and the map's settings. The other test points at a port where nothing
 * listens and expects a toast and a return to the dashboard.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.sun.net.httpserver.HttpServer
import cz.jalmevel.cityguide.fragment.MapboxFragmentFromStyle
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MapFromStyleTest {

    /**
     * Returns null while the map layout is not shown.
     */
    private fun progress(activity: MainActivity) = activity.findViewById<View>(R.id.mapProgressBar)?.visibility

    @Test
    fun styleFromServerIsAppliedAndLoadingHides() {
        // The style is served only once the test has seen the loading indicator.
        val release = CountDownLatch(1)
        // Port 0 picks a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/style.json") { exchange ->
                release.await(10, TimeUnit.SECONDS)
                // A minimal style with no sources and no layers.
                val body = "{\"version\":8,\"sources\":{},\"layers\":[]}".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Granted before launch so the map can turn on its location component, which is
            // checked at the end.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            section(1, "Mapa", 1, MainActivity.TYPE_MAP, "http://127.0.0.1:${server.address.port}/style.json")
            val activity = launch()
            waitUntil("tiles") { screen(activity).contains("Mapa") }
            clickText(activity, "Mapa")
            waitUntil("loading") { progress(activity) == View.VISIBLE }
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            assertEquals("Mapa", toolbar.title)
            // The toolbar already has the section's title and the primary color while the map is
            // loading.
            assertEquals(appContext.getETColor(R.color.primaryEtColor), (toolbar.background as ColorDrawable).color)

            release.countDown()
            waitUntil("style loaded") { progress(activity) == View.GONE }
            // The !! fails if the map is not ready once the loading bar has gone.
            val map = (activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as MapboxFragmentFromStyle).mapBoxMap!!
            assertFalse(map.uiSettings.isRotateGesturesEnabled || map.uiSettings.isAttributionEnabled || map.uiSettings.isLogoEnabled)
            assertTrue(map.locationComponent.isLocationComponentEnabled)
        } finally {
            // Runs even when an assertion fails; stop(0) does not wait for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun unreachableStyleToastsAndGoesBack() {
        // The socket is closed on leaving use, so nothing listens on that port and the style
        // request fails.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        section(1, "Mapa", 1, MainActivity.TYPE_MAP, "http://127.0.0.1:$port/style.json")
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains("Mapa") }
        clickText(activity, "Mapa")
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Mapu se nepodařilo zobrazit, zkuste to prosím později.", ShadowToast.getTextOfLatestToast())
        waitUntil("dashboard") { screen(activity).firstOrNull() == "Cityguide" }
        // Back on the dashboard, showing only the map tile.
        assertEquals(listOf("Cityguide", "Mapa", "Domů"), screen(activity))
    }
}
