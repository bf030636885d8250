package cz.jalmevel.cityguide

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Rows written into the app's own database, as the city's importer would.
 */
fun sql(statement: String, vararg args: Any?) = App.getDatabase().openHelper.writableDatabase.execSQL(statement, args)

/**
 * The url column defaults to null for sections that need none.
 */
fun section(guid: Long, name: String, ord: Int, type: Int, url: String? = null) =
    sql("INSERT INTO section (guid, name, ord, type, url) VALUES (?, ?, ?, ?, ?)", guid, name, ord, type, url)

/**
 * setup() runs create, start, resume and visible, so the activity is on screen when returned.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Runs the main looper until the condition holds; background work (database, network) needs real time.
 */
fun waitUntil(what: String = "condition", seconds: Int = 10, condition: () -> Boolean) {
    // The main looper is idled before each check, so posted callbacks run even when the condition
    // already holds.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The sleep gives background threads real time between looper passes.
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * The texts of the visible text views under a view, in layout order.
 */
fun texts(view: View?): List<String> = when {
    // An invisible or gone view hides its whole subtree.
    view == null || view.visibility != View.VISIBLE -> listOf()
    // Buttons and EditTexts are TextViews, so their texts are included; a TextView's children are
    // not visited.
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

fun screen(activity: MainActivity): List<String> {
    activity.window.decorView.apply {
        // A fixed 1080×1920 pass, so texts are read after the latest changes are laid out.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }
    return texts(activity.window.decorView).filter { it.isNotBlank() }
}

fun clickText(activity: MainActivity, text: String) {
    screen(activity)
    tap(activity.window.decorView, text)
}

/**
 * Taps a text as a finger would: the tap goes to the nearest clickable view holding it.
 */
fun tap(root: View, text: String) {
    var view = find(root) { it is TextView && it.text.toString() == text } ?: throw AssertionError("no $text in ${texts(root)}")
    // With no clickable ancestor, the cast at the top of the tree fails.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    // Idles the main looper so the click's posted work runs before the next read.
    shadowOf(Looper.getMainLooper()).idle()
}

fun find(view: View, predicate: (View) -> Boolean): View? {
    // Depth-first in child order; an invisible view and its subtree are skipped.
    if (view.visibility == View.VISIBLE && predicate(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), predicate)?.let { return it }
    return null
}
