/*
 * Robolectric tests of the text page of a TYPE_TEXT section. Rows written into the app's database
 * are turned into on-screen widgets, and the test checks them as the list of visible texts. The
 * two helpers tap a tile and wait for its page, then go back and wait for the dashboard, so one
 * activity can open several sections in turn.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PureBlockTest {

    /**
     * Inserts an item whose title is "Položka" plus its guid. Either text column may be null,
     * which lets the tests reach the fallback messages.
     */
    private fun item(guid: Long, sectionId: Long, ord: Int, textHtml: String?, textBlocks: String?) =
        sql("INSERT INTO item (guid, sectionId, ord, title, textHtml, textBlocks) VALUES (?, ?, ?, ?, ?, ?)", guid, sectionId, ord, "Položka $guid", textHtml, textBlocks)

    private fun open(activity: MainActivity, tile: String): List<String> {
        clickText(activity, tile)
        // The page counts as loaded only when its title comes first and something follows it. A
        // page showing only its title would be returned too early.
        waitUntil("text page $tile") { screen(activity).let { it.firstOrNull() == tile && it.size > 1 } }
        return screen(activity)
    }

    private fun back(activity: MainActivity) {
        activity.onBackPressed()
        waitUntil("dashboard") { screen(activity).firstOrNull() == "Cityguide" && screen(activity).size > 1 }
    }

    @Test
    fun htmlOfTheItemIsShownAsWidgets() {
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "mesto.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        section(1, "O městě", 1, MainActivity.TYPE_TEXT)
        item(10, 1, 0, "<h1>Vítejte</h1><p>Město leží u <a href=\"https://example.org\">řeky</a>.</p>" +
            "<img src=\"file://${png.path}\"><ul><li>Most</li><li>Zámek</li></ul>", null)
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains("O městě") }

        // The link keeps only its text inside the paragraph, list items get a bullet prefix, and
        // the image adds no text.
        assertEquals(listOf("O městě", "Vítejte", "Město leží u řeky.", "• Most", "• Zámek"), open(activity, "O městě"))
        val heading = find(activity.window.decorView) { it is TextView && it.text == "Vítejte" } as TextView
        // A heading with no typeface counts as NORMAL, so the check fails rather than throwing.
        assertEquals(Typeface.BOLD, heading.typeface?.style ?: Typeface.NORMAL)
        val photo = find(activity.window.decorView) { it.id == cz.jalmevel.et_kutils.R.id.photo } as ImageView
        // Glide starts once the view has a size, which it learns at the next draw; the loaded image is
        // cropped to the widget's 200 px, the placeholder is 48 px.
        waitUntil("image") { photo.viewTreeObserver.dispatchOnPreDraw(); photo.drawable?.intrinsicHeight == 200 }
    }

    @Test
    fun blocksComeFirstThenHtmlThenTheEmptyTexts() {
        section(1, "Bloky", 1, MainActivity.TYPE_TEXT)
        // The first item by ord is shown; its blocks win over its HTML.
        item(11, 1, 1, "<p>Druhá položka</p>", null)
        // The blocks JSON holds a level-2 header and a paragraph, which give the two texts; "Z
        // HTML" must not appear.
        item(12, 1, 0, "<p>Z HTML</p>", "{\"blocks\":[{\"type\":\"header\",\"level\":2,\"text\":\"Nadpis\"},{\"type\":\"paragraph\",\"text\":\"Z bloků\"}]}")
        section(2, "Prázdná", 2, MainActivity.TYPE_TEXT)
        // With no HTML and blank blocks, the page shows the no-text message.
        item(20, 2, 0, null, " ")
        // A section with no item at all shows the no-data message instead.
        section(3, "Bez položek", 3, MainActivity.TYPE_TEXT)
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains("Bez položek") }

        assertEquals(listOf("Bloky", "Nadpis", "Z bloků"), open(activity, "Bloky"))
        back(activity)
        assertEquals(listOf("Prázdná", "Text není k dispozici"), open(activity, "Prázdná"))
        back(activity)
        assertEquals(listOf("Bez položek", "Žádná data"), open(activity, "Bez položek"))
    }
}
