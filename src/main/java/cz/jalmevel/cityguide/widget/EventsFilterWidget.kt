/*
 * Widgets for the events filters: a filter row with a title, a count and an optional cancel
 * button; a text widget whose title is its text; and a checkbox row for the filter dialog. Each
 * keeps its state in fields and copies it into the view in bind, so a change made after binding
 * appears only on the next bind.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlinx.android.synthetic.main.widget_check_row.view.*
import kotlinx.android.synthetic.main.widget_events_filter.view.*

/**
 * A filter of the events screen with the count of its events; a user's filter can be cancelled.
 */
class EventsFilterWidget(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {
    var title: String = ""
    var count: Int = 0
    // Null hides the cancel button, as bind checks.
    private var cancelOnClick: View.OnClickListener? = null

    fun setCancelOnClick(listener: View.OnClickListener) {
        cancelOnClick = listener
    }

    override fun getViewLayoutId() = R.layout.widget_events_filter

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            filterTitle.text = title
            filterCount.text = count.toString()
            filterCancel.visible(cancelOnClick != null)
            filterCancel.setOnClickListener(cancelOnClick)
            setOnClickListener(onClickListener)
        }
    }
}

/**
 * title is only another name for the inherited text.
 */
class NewFilterEventWidget(idString: String) : TextWidget(idString) {
    var title: String
        get() = text
        set(value) {
            text = value
        }
}

/**
 * An option of the filter dialog; a tap checks or unchecks it.
 */
class NewEventsFilterRowWidget : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "") {
    var title: String? = null
    var value: String? = null
    var isChecked: Boolean = false

    override fun getViewLayoutId() = R.layout.widget_check_row

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.rowCheck.apply {
            // The old listener is cleared first. A recycled view may still carry another row's
            // listener, and setting isChecked would then write into that row.
            setOnCheckedChangeListener(null)
            text = title
            isChecked = this@NewEventsFilterRowWidget.isChecked
            // Taps are written back into the field, so reading isChecked after the dialog gives
            // the user's choice.
            setOnCheckedChangeListener { _, checked -> this@NewEventsFilterRowWidget.isChecked = checked }
        }
    }
}
