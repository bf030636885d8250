/*
 * Assorted helper objects: colour darkening, date comparison by day, a date pattern, email and
 * phone checks with Android's Patterns, a PDF picker intent, a Glide helper, and the
 * AppGlideModule that makes Glide generate the GlideApp API used elsewhere.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Patterns
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import java.util.Calendar
import java.util.Date

object ColorsUtils {
    /**
     * The colour with each channel lowered by amount percent.
     */
    fun darken(color: Int, amount: Int): Int {
        // An amount of 20 gives the factor 0.8, so red 200 becomes 160. Alpha is kept as it is.
        val f = (100 - amount) / 100f
        return Color.argb(Color.alpha(color), (Color.red(color) * f).toInt(), (Color.green(color) * f).toInt(), (Color.blue(color) * f).toInt())
    }
}

object DateUtils {
    /**
     * Uses the default time zone, so where a day starts depends on the device's zone.
     */
    fun startOfDay(date: Date): Date = Calendar.getInstance().also {
        it.time = date
        it.set(Calendar.HOUR_OF_DAY, 0)
        it.set(Calendar.MINUTE, 0)
        it.set(Calendar.SECOND, 0)
        it.set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * Compares calendar days, so 09:00 and 23:30 of one day count as the same.
     */
    fun isSame(a: Date, b: Date) = startOfDay(a) == startOfDay(b)

    /**
     * True when a falls on a later day than b.
     */
    fun isAfter(a: Date, b: Date) = startOfDay(a).after(startOfDay(b))
}

object FormatterUtils {
    /**
     * A SimpleDateFormat pattern with no leading zeros on the day or month.
     */
    const val FMT_DD_M_YYYY = "d. M. yyyy"
}

object ValidatorUtil {
    fun isEmailValid(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isPhoneValid(phone: String) = Patterns.PHONE.matcher(phone).matches()
}

object IntentUtils {
    /**
     * An intent that lets the user pick an openable PDF through ACTION_GET_CONTENT.
     */
    fun selectPdf(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE)
}

object GlideUtils {
    fun load(drawableRes: Int, imageView: ImageView, progressBar: ProgressBar, context: Context, hideProgress: Boolean) {
        GlideApp.with(context).load(drawableRes).into(imageView)
        // The progress bar is hidden right after the load starts, not when it finishes.
        if (hideProgress) progressBar.visible(false)
    }
}

/**
 * This annotation lets Glide's annotation processor generate GlideApp from this class.
 */
@GlideModule
class EternalGlideModule : AppGlideModule()
