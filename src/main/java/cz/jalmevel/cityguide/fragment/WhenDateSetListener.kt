/*
 * Copies the date chosen in the dialog into the click listener's shared calendar. It then writes
 * that date, formatted, into the matching text widget and refreshes that widget in the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.widget.DatePicker

import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget

import java.util.Calendar

internal class WhenDateSetListener(private val owner: WhenClickListener) :
    DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        owner.cal.set(Calendar.YEAR, year)
        owner.cal.set(Calendar.MONTH, month)
        owner.cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // The widget is found by the click listener's key; if it is missing or is not a text
        // widget, the form stays unchanged.
        val v = owner.fragment.w.adapter?.model?.firstOrNull { it.idString == owner.key } as? EditTextWidget
        v?.textValue = owner.cal.time.toString(FormatterUtils.FMT_DD_M_YYYY)
        v?.also { owner.fragment.w.adapter?.updateWidget(it) }
    }
}
