/*
 * Opens a date picker for one form field, starting from the date saved under the field's key in
 * the fragment state, or else from the shared calendar's value.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.view.View

import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toDate

import java.util.Calendar
import java.util.Date

internal class WhenClickListener(
    val fragment: EditorItemFragment,
    val hint: String,
    val key: String,
    val cal: Calendar
) : View.OnClickListener {

    override fun onClick(view: View?) {
        var d: Date? = null
        fragment.savedInstanceState?.also {
            d = it.getString(key)?.toDate(FormatterUtils.FMT_DD_M_YYYY)
        }
        // Loading the saved date into cal also matters after the dialog closes, because
        // WhenDateSetListener updates this same calendar object.
        d?.also { cal.time = it }
        DatePickerDialog(
            fragment.requireContext(),
            WhenDateSetListener(this),
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

}
