/*
 * Tests the screen that reorders dashboard tiles. openEdit seeds three sections, the third being
 * the editing tile itself, then launches the app and opens that tile. drag reorders tiles by
 * calling the list's touch callback directly, one step at a time. The tests check when the save
 * button is enabled, what saving shows on the dashboard and after a fresh launch, and that leaving
 * without saving changes nothing.
 */
package cz.jalmevel.cityguide

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardEditTest {

    /**
     * The editing section's title. It appears both as the edit screen's title and as one of the
     * tiles listed on that screen.
     */
    private val edit = "Úprava hlavní obrazovky"

    /**
     * Drags a tile the way the touch helper does: through its callback, one position at a time.
     */
    private fun drag(activity: MainActivity, from: Int, to: Int) {
        val rv = activity.findViewById<RecyclerView>(cz.jalmevel.et_kutils.R.id.recyclerView)
        // The touch helper is found among the list's item decorations, and single() fails unless
        // exactly one is attached.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback is private, so it is read by reflection from the mCallback field; calling
        // onMove on it does what one drag step would do.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val step = if (to > from) 1 else -1
        var at = from
        while (at != to) {
            // screen is called before every step and once after the last, so each view holder
            // lookup sees the list after the previous move; the !! fails when no holder is laid
            // out at that position.
            screen(activity)
            // Every step must be accepted by the callback. For example, drag(activity, 0, 2) makes
            // two moves, 0 to 1 and then 1 to 2.
            assertTrue(callback.onMove(rv, rv.findViewHolderForAdapterPosition(at)!!, rv.findViewHolderForAdapterPosition(at + step)!!))
            at += step
        }
        screen(activity)
    }

    private fun openEdit(): MainActivity {
        section(1, "Akce", 1, MainActivity.TYPE_TEXT)
        section(2, "O městě", 2, MainActivity.TYPE_TEXT)
        section(3, edit, 3, MainActivity.TYPE_DASHBOARD_EDIT)
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains(edit) }
        clickText(activity, edit)
        // Both texts must be present, so the tiles have loaded and not just the title.
        waitUntil("edit screen") { screen(activity).contains("Uložit") && screen(activity).contains("Akce") }
        return activity
    }

    private fun saveButton(activity: MainActivity) = activity.findViewById<Button>(R.id.savingButton)

    @Test
    fun movedOrderIsSavedAndShownAfterRestart() {
        val activity = openEdit()
        // Opening the edit screen shows a dialog whose message starts with the text below; it is
        // dismissed before the list is used.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.startsWith("Pokud si přejete změnit pořadí"))
        dialog.dismiss()
        // The screen title, then the three tiles in ord order, then the save button, which stays
        // disabled until the order changes.
        assertEquals(listOf(edit, "Akce", "O městě", edit, "Uložit"), screen(activity))
        assertFalse(saveButton(activity).isEnabled)

        // Moving the first tile to index 2 gives O městě, the edit tile, Akce, and saving returns
        // to the dashboard in that order.
        drag(activity, 0, 2)
        assertTrue(saveButton(activity).isEnabled)
        saveButton(activity).performClick()
        waitUntil("dashboard") { screen(activity).firstOrNull() == "Cityguide" && screen(activity).contains("Akce") }
        assertEquals(listOf("Cityguide", "O městě", edit, "Akce", "Domů"), screen(activity))

        // A second launch shows the same order, so it was stored and not only kept in the first
        // activity.
        val restarted = launch()
        waitUntil("tiles after restart") { screen(restarted).contains("Akce") }
        assertEquals(listOf("Cityguide", "O městě", edit, "Akce", "Domů"), screen(restarted))
    }

    @Test
    fun movingBackDisablesSaveAndBackKeepsOrder() {
        val activity = openEdit()
        ShadowDialog.getLatestDialog().dismiss()
        // A tile opened from here and left again: the rebuilt screen has its save button back.
        clickText(activity, "Akce")
        waitUntil("section") { !screen(activity).contains("Uložit") }
        activity.onBackPressed()
        waitUntil("edit screen again") { screen(activity).contains("Uložit") }
        ShadowDialog.getLatestDialog().dismiss()
        // Moving O městě to the front changes the order and enables save.
        drag(activity, 1, 0)
        assertTrue(saveButton(activity).isEnabled)
        // Moving it back restores the opening order, so save turns off again: the button follows
        // whether the order differs, not whether a drag happened.
        drag(activity, 0, 1)
        assertFalse(saveButton(activity).isEnabled)
        // The edit tile itself can be moved too.
        drag(activity, 2, 0)
        assertTrue(saveButton(activity).isEnabled)

        // Leaving without saving keeps the ord order.
        activity.onBackPressed()
        waitUntil("dashboard") { screen(activity).firstOrNull() == "Cityguide" && screen(activity).contains("Akce") }
        assertEquals(listOf("Cityguide", "Akce", "O městě", edit, "Domů"), screen(activity))
    }
}
