/*
 * Binds a section title into a dashboard tile. The widget id is "section_" plus the guid, which
 * gives "section_null" without a section. A tap on the title runs the widget's click listener.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_dashboard_tile.view.*

/**
 * A dashboard tile of one section.
 */
class BasicDashboardWidget(val section: SectionBrief?) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "section_${section?.guid}") {

    override fun getViewLayoutId() = R.layout.widget_dashboard_tile

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.tileTitle.text = section?.title
        holder.itemView.tileTitle.setOnClickListener(onClickListener)
    }
}
