package cz.jalmevel.cityguide

import org.junit.Assert.assertEquals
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
        waitUntil("tiles") { screen(activity).contains("Akce") }
        assertEquals(listOf("Cityguide", "O městě", "Akce", "Domů"), screen(activity))

        clickText(activity, "O městě")
        waitUntil("text page") { activity.supportActionBar?.title == "O městě" }
        println(screen(activity))
    }
}
