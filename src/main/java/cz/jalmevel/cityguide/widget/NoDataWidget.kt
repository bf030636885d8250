package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_no_data.view.*

/**
 * Shown instead of data that could not be had; a tap on its icon tries again.
 */
class NoDataWidget : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "") {
    // Set this before bind; later changes show only on the next bind.
    var iconRes: Int = R.drawable.ic_refresh

    override fun getViewLayoutId() = R.layout.widget_no_data

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.noDataIcon.setImageResource(iconRes)
        // Only the icon takes the retry tap.
        holder.itemView.noDataIcon.setOnClickListener(onClickListener)
    }
}
