/*
 * Tests the events section. event inserts an item with one date, counted in days from today's
 * noon, plus its attributes. The first two tests read the screen built from those rows: the
 * highlighted event, the long-term and important counters, the tag filters added through a dialog
 * and kept in CityguidePrefs, and the day groups. dateRules calls the date logic directly on
 * ItemDate and ItemFull objects, without the UI.
 */
package cz.jalmevel.cityguide

import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.addXdays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Today's start plus twelve hours, so each event date lies a whole number of days from it.
     */
    private val noon = Date(DateUtils.startOfDay(Date()).time + 12 * 3600_000L)

    private fun event(guid: Long, title: String, start: Int, end: Int? = null, vararg attrs: Pair<String, String>) {
        sql("INSERT INTO item (guid, sectionId, ord, title, text) VALUES (?, 1, 0, ?, ?)", guid, title, "O akci $title")
        // A missing end is stored as null. For example, start -1 and end 1 give yesterday noon to
        // tomorrow noon.
        sql("INSERT INTO item_date (guid, itemId, startDate, endDate) VALUES (?, ?, ?, ?)", guid, guid, noon.addXdays(start).time, end?.let { noon.addXdays(it).time })
        // Attribute guids are guid*10 plus the index, so event 14's two attributes get 140 and
        // 141.
        attrs.forEachIndexed { i, (type, value) -> sql("INSERT INTO attribute (guid, attributeItem, type, value) VALUES (?, ?, ?, ?)", guid * 10 + i, guid, type, value) }
    }

    @Test
    fun eventsScreenFromDashboard() {
        section(1, "Akce", 1, MainActivity.TYPE_EVENTS)
        // Koncert is today, Trh tomorrow, Divadlo in two days and important, and Festival in five
        // days and highlighted. Výstava runs from two days ago to fourteen ahead, and Pouť from
        // yesterday to tomorrow.
        event(11, "Koncert", 0, null, "tag" to "hudba")
        event(12, "Trh", 1, null, "tag" to "trh")
        event(13, "Divadlo", 2, null, "event_important" to "1")
        event(14, "Festival", 5, null, "event_highlighted" to "1", "tag" to "trh")
        event(15, "Výstava", -2, 14)
        event(16, "Pouť", -1, 1)
        sql("INSERT INTO control (guid, sectionId, type, value) VALUES (100, 1, 'filter', 'x')")
        sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (101, 100, 'second_level_filter', 'Trhy', 'trh', 2)")
        sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (102, 100, 'second_level_filter', 'Hudba', 'hudba', 1)")
        // Only second_level_filter options are offered in the filter dialog, so this option of
        // another type is left out.
        sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (103, 100, 'other', 'Jiné', 'x', 0)")
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains("Akce") }
        clickText(activity, "Akce")
        waitUntil("events") { screen(activity).contains("Dnes") }
        // Festival heads the screen as the highlighted event, with one long-term event (Výstava)
        // and one important event (Divadlo). Pouť comes before Koncert in Dnes because it started
        // earlier, and Výstava is in no day group.
        assertEquals(listOf("Akce", "Festival", "Dlouhodobé", "1", "Důležité", "1", "+ Přidat filtr",
                "Dnes", "Pouť", "Koncert", "Zítra", "Trh", "Pozítří", "Divadlo", "Déle", "Festival"), screen(activity))

        // the dialog lists the FILTER control's second-level options by sort index; OK adds the checked one
        clickText(activity, "+ Přidat filtr")
        waitUntil("dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        waitUntil("rows") { texts(dialog.window!!.decorView).contains("Trhy") }
        assertEquals(listOf("Přidat filtr", "Hudba", "Trhy", "Zrušit", "OK"), texts(dialog.window!!.decorView))
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled && dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled)
        tap(dialog.window!!.decorView, "Trhy")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("filter") { screen(activity).contains("Trhy") }
        // The new filter sits after the two counters with a count of 2, since Trh and Festival are
        // both tagged trh.
        assertEquals(listOf("Trhy", "2"), screen(activity).subList(6, 8))
        assertEquals(mapOf("Trhy" to setOf("trh")), CityguidePrefs.newEventsFilter)

        clickText(activity, "Trhy")
        waitUntil("filtered list") { screen(activity).contains("Déle") }
        // The filtered list holds only the tagged events, grouped by day as on the main screen.
        assertEquals(listOf("Trhy (2)", "Zítra", "Trh", "Déle", "Festival"), screen(activity))
        activity.onBackPressed()
        waitUntil("back") { screen(activity).contains("Dnes") }
        find(activity.window.decorView) { it.id == R.id.filterCancel }!!.performClick()
        waitUntil("removed") { !screen(activity).contains("Trhy") }
        assertEquals(mapOf<String, Set<String>>(), CityguidePrefs.newEventsFilter)

        clickText(activity, "Dlouhodobé")
        waitUntil("long-term") { screen(activity).contains("Výstava") }
        // Výstava is still running, so the long-term list shows it under Dnes.
        assertEquals(listOf("Dlouhodobé události (1)", "Dnes", "Výstava"), screen(activity))
        activity.onBackPressed()
        waitUntil("back") { screen(activity).contains("Dnes") }
        clickText(activity, "Divadlo")
        waitUntil("detail") { screen(activity).contains("O akci Divadlo") }
        // The detail shows the title twice, then the item text.
        assertEquals(listOf("Divadlo", "Divadlo", "O akci Divadlo"), screen(activity))
    }

    @Test
    fun importantAndAddFilterOnlyWhenTheyApply() {
        section(1, "Akce", 1, MainActivity.TYPE_EVENTS)
        event(11, "Trh", 1, null, "tag" to "trh")
        // Filters already stored before launch; TreeMap keeps them sorted by name, which is the
        // order they appear in.
        CityguidePrefs.newEventsFilter = TreeMap(mapOf("Trhy" to setOf("trh"), "Hudba" to setOf("hudba"), "Sport" to setOf("sport")))
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains("Akce") }
        clickText(activity, "Akce")
        waitUntil("events") { screen(activity).contains("Zítra") }
        // With no important event the important counter is absent, and with no filter options in
        // the database there is no add button. The long-term counter shows even at 0, and each
        // stored filter shows its own count.
        assertEquals(listOf("Akce", "Dlouhodobé", "0", "Hudba", "0", "Sport", "0", "Trhy", "1", "Zítra", "Trh"), screen(activity))
    }

    @Test
    fun dateRules() {
        val day = 24 * 3600_000L
        val today = DateUtils.startOfDay(Date())
        // An ItemDate that starts and, if end is given, ends at those times; the 0 is passed as it
        // stands.
        fun at(time: Long, end: Long? = null) = ItemDate(time, 0, Date(time), end?.let { Date(it) })
        fun item(vararg dates: ItemDate) = ItemFull().also { it.dates = dates.toList() }

        // relevant: not ended before today (no end: ends on its start day), ordered by start
        val ended = at(today.time - 3 * day, today.time - 1)
        val endsToday = at(today.time - 3 * day, today.time)
        // Has no end and started in the last millisecond of yesterday, so it ended yesterday and
        // is dropped.
        val startedYesterday = at(today.time - 1)
        val later = at(noon.time + 4 * day)
        assertEquals(listOf(endsToday, later), ItemUtils.getRelevantDates(listOf(later, ended, startedYesterday, endsToday)))
        // items by their first relevant start
        val a = item(ended, later)
        val b = item(at(noon.time + 2 * day))
        // a's first relevant start is later, four days ahead, which is after b's start two days
        // ahead, so b sorts first.
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(DatesComparator))

        // day groups by start day, in this order; an item with two starts is in both groups; one still running is today's
        val f = NewEventsFragment()
        val inThree = DateUtils.startOfDay(Date().addXdays(3)).time
        val t0 = item(at(today.time))
        val t1 = item(at(DateUtils.startOfDay(Date().addXdays(1)).time))
        // The last millisecond of the day after tomorrow still falls in Pozítří, while t3 at the
        // start of the third day falls in Déle.
        val t2 = item(at(inThree - 1))
        val t3 = item(at(inThree))
        // Starts tomorrow and again five days ahead, so it is listed under both Zítra and Déle.
        val both = item(at(noon.time + day), at(inThree + 2 * day))
        // Its only relevant date started yesterday and ends tomorrow, so it counts as today's.
        val running = item(startedYesterday, at(today.time - day, noon.time + day))
        assertEquals(listOf("Dnes" to listOf(t0, running), "Zítra" to listOf(t1, both), "Pozítří" to listOf(t2), "Déle" to listOf(t3, both)),
                f.groupedByDate(listOf(t0, t1, t2, t3, both, item(ended, startedYesterday), running)).toList())

        // long-term: more than 5 whole days from the first relevant start to the last end
        val six = item(at(noon.time, noon.time + 6 * day))
        // One millisecond short of six days is five whole days, not more than five, so it is left
        // out while six is kept.
        val almostSix = item(at(noon.time, noon.time + 6 * day - 1))
        val twoDates = item(at(noon.time, noon.time + day), at(noon.time + 5 * day, noon.time + 6 * day))
        // The old range ended ten days ago, so only its one-day date counts and the item is not
        // long-term; twoDates spans noon to six days later across its two dates.
        val oldLong = item(at(today.time - 20 * day, today.time - 10 * day), at(noon.time, noon.time + day))
        assertEquals(listOf(six, twoDates), f.filterLongterm(listOf(six, almostSix, twoDates, oldLong)))
    }
}
