/*
 * Provides top-level helpers shared with the form tests: editorSection, seedItem and openBazar. It
 * also tests the editor section's list: which items it shows, that reopening it adds no second
 * floating button, what a failed load does, and that a section without a slug sends no request.
 * Each test starts a StubServer and points the app's base URL at it, and some tests then replace
 * that URL with one that cannot answer.
 */
package cz.jalmevel.cityguide

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/** An editor section "Bazar" (slug "bazar") with two categories and [type] as its default item type. */
fun editorSection(type: String) {
    // Section 1 gets control 1 with slug bazar, the slug seedItem posts to. The categories have
    // sortIndex 0 and 1, so Nábytek comes first, and option guid 3 holds the item type bound from
    // type.
    section(1, "Bazar", 1, MainActivity.TYPE_EDITOR)
    sql("INSERT INTO control (guid, sectionId, type, value) VALUES (1, 1, 'section_slug', 'bazar')")
    sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (1, 1, 'category', 'Nábytek', 'nabytek', 0)")
    sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (2, 1, 'category', 'Sport', 'sport', 1)")
    sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (3, 1, 'item_type', NULL, ?, 2)", type)
}

/** Creates an item in the stub through its HTTP API, as another installation of the app would. */
fun seedItem(server: StubServer, title: String, user: String = OneSignalUtils.id, attributes: String = "[]") {
    // server.url must end with a slash, since the path is appended directly.
    val connection = URL("${server.url}editor/sections/bazar/items").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    // use closes the stream, which sends the body before responseCode is read.
    connection.outputStream.use {
        // Title, user and attributes are pasted into the JSON without escaping, so attributes must
        // be JSON array text and title must not contain quotes.
        it.write("""{"data": {"title": "$title", "view_type": "nabidka", "oneSignalID": "$user", "attributes": $attributes}}""".toByteArray())
    }
    // Reading responseCode waits for the answer, and anything but 200 fails the calling test.
    assertEquals(200, connection.responseCode)
}

/** Opens the editor section from the dashboard. */
fun openBazar(): MainActivity {
    // Returns right after the click, so callers wait for the list or the form themselves.
    val activity = launch()
    waitUntil("tile") { screen(activity).contains("Bazar") }
    clickText(activity, "Bazar")
    return activity
}

@RunWith(RobolectricTestRunner::class)
class EditorListTest {

    private val server = StubServer()

    @Before
    fun start() {
        server.start()
        App.config.clientBaseUrl = server.url
    }

    @After
    fun stop() = server.stop()

    @Test
    fun listsTheUsersItemsAndPlusOpensAnEmptyFormOfTheSectionsType() {
        editorSection("sbirka")
        seedItem(server, "Kolo")
        seedItem(server, "Skříň")
        // Cizí belongs to another user and must not be listed; the other two use the default user,
        // OneSignalUtils.id.
        seedItem(server, "Cizí", user = "other")
        val activity = openBazar()
        waitUntil("items") { screen(activity).containsAll(listOf("Kolo", "Skříň")) }
        // opened again after leaving it, the list still has one "+" in the activity's layout
        activity.onBackPressed()
        waitUntil("tile") { screen(activity).contains("Bazar") }
        clickText(activity, "Bazar")
        waitUntil("items") { screen(activity).containsAll(listOf("Kolo", "Skříň")) }
        assertFalse(screen(activity).contains("Cizí"))
        val coordinator = activity.findViewById<ViewGroup>(R.id.coordinator)
        // Only direct children of the coordinator are counted.
        assertEquals(1, (0 until coordinator.childCount).count { coordinator.getChildAt(it) is FloatingActionButton })

        val fab = find(activity.window.decorView) { it is FloatingActionButton }!!
        fab.performClick()
        waitUntil("form") { activity.supportActionBar?.title == "Sbírka" }
        // a collection: its DMS and QR payment fields, no category and no sold switch; all fields empty
        assertEquals(listOf("Sbírka", "DMS", "QR Platba", "Odeslat"), screen(activity).filter { it != "Přidejte přílohu" })
        // The floating button is hidden while the form is shown.
        assertEquals(View.GONE, fab.visibility)
    }

    @Test
    fun aFailedLoadToastsAndStopsTheSpinner() {
        editorSection("nabidka")
        // Nothing answers on port 1 of localhost, so the load fails.
        App.config.clientBaseUrl = "http://127.0.0.1:1/"
        val activity = openBazar()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "Nepodařilo se načíst data" }
        waitUntil("spinner stopped") { !(find(activity.window.decorView) { it is SwipeRefreshLayout } as SwipeRefreshLayout).isRefreshing }
        // A failed load leaves no floating button.
        assertTrue(find(activity.window.decorView) { it is FloatingActionButton } == null)
    }

    @Test
    fun aSectionWithoutASlugAsksTheEditorForNothing() {
        section(1, "Bazar", 1, MainActivity.TYPE_EDITOR)
        // A socket bound on a free port with backlog 1 that never accepts, so a request to it
        // would get no answer and a started load would leave the spinner running; use closes the
        // socket at the end.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            App.config.clientBaseUrl = "http://127.0.0.1:${silent.localPort}/"
            val activity = openBazar()
            waitUntil("list") { activity.supportActionBar?.title == "Bazar" }
            // The spinner is off once the list is shown, so no request is pending.
            assertFalse((find(activity.window.decorView) { it is SwipeRefreshLayout } as SwipeRefreshLayout).isRefreshing)
        }
    }
}
