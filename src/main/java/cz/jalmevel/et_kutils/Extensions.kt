/*
 * Small helpers built on the global appContext: dp conversion, resource bitmaps and colours,
 * dialogs, toasts, visibility, a one-shot LiveData observer, a null check on two values, and date
 * parsing, formatting and day arithmetic. Anything that reads appContext throws until appContext
 * has been set.
 */
package cz.jalmevel.et_kutils

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The application context; set once by the Application in onCreate.
 */
@SuppressLint("StaticFieldLeak")
lateinit var appContext: Context

/**
 * The Int version truncates: 1 dp at density 2.625 gives 2 px.
 */
fun getDp(dp: Int): Int = getDp(dp.toFloat()).toInt()
fun getDp(dp: Float): Float = dp * appContext.resources.displayMetrics.density
fun getDp(dp: Double): Double = dp * appContext.resources.displayMetrics.density
/**
 * Null when the resource cannot be decoded as a bitmap, for example a vector drawable.
 */
fun etBitmap(drawableRes: Int): Bitmap? = BitmapFactory.decodeResource(appContext.resources, drawableRes)
fun Context.getETColor(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun Context.showOkDialog(title: String, message: String) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}

fun Context.showYesNoDialog(title: String, message: String, onYes: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton(android.R.string.yes, onYes).setNegativeButton(android.R.string.no, null).show()
}

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
fun Fragment.toast(message: String) = requireContext().toast(message)

fun View.visible(visible: Boolean) {
    // GONE, not INVISIBLE, so a hidden view takes no space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Delivers the first value only, then stops observing.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    // observeForever needs no lifecycle owner, so this observer stays until the first value
    // arrives, and forever if none does.
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            // Removal comes before delivery, so a callback that sets a new value is not called a
            // second time.
            removeObserver(this)
            observer.onChanged(t)
        }
    })
}

/**
 * Runs block only when both values are non-null; lets(1, null) { a, b -> a + b } gives null.
 */
fun <A, B, R> lets(a: A?, b: B?, block: (A, B) -> R): R? = if (a != null && b != null) block(a, b) else null

/**
 * Any parse failure gives null. parse reads only a leading match, so trailing text is ignored.
 */
fun String.toDate(format: String): Date? = try {
    SimpleDateFormat(format, Locale.getDefault()).parse(this)
} catch (e: Exception) {
    null
}

/**
 * Uses the default locale and time zone.
 */
fun Date.toString(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)

fun Date.addXdays(days: Int): Date = Calendar.getInstance().also {
    it.time = this
    // Adding to DAY_OF_YEAR rolls over months and years, so 31 December plus 1 gives 1 January.
    // Negative days go back.
    it.add(Calendar.DAY_OF_YEAR, days)
}.time
