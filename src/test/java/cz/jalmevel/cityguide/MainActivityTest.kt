/*
 * Checks that the dashboard orders tiles by ord rather than by section id. Opening a section must
 * show a back icon and hide the bottom navigation, and back must return to the dashboard without
 * the icon.
 */
package cz.jalmevel.cityguide

import android.view.View
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun dashboardShowsSectionsInOrdOrderAndOpensOne() {
        section(1, "Akce", 2, MainActivity.TYPE_EVENTS)
        section(2, "O městě", 1, MainActivity.TYPE_TEXT)
        val activity = launch()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val dashboard = listOf("Cityguide", "O městě", "Akce", "Domů")
        waitUntil("tiles") { screen(activity) == dashboard }
        assertNull(toolbar.navigationIcon)

        clickText(activity, "O městě")
        // The text section has no items, so its page shows only its title and the empty-data text.
        waitUntil("text page") { screen(activity) == listOf("O městě", "Žádná data") }
        assertNotNull(toolbar.navigationIcon)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavigation).visibility)

        activity.onBackPressed()
        waitUntil("dashboard again") { screen(activity) == dashboard }
        assertNull(toolbar.navigationIcon)
    }
}
