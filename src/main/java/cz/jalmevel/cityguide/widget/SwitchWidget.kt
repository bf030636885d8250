package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.tint
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_switch.view.*

open class SwitchWidget(idString: String = "") : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {

    private val viewLayoutId = R.layout.widget_switch

    open var title: String = ""
    override fun getViewLayoutId() = viewLayoutId
    var onCheckedChange: ((Boolean) -> Unit)? = null
    // Resolved once, when the widget is constructed, through the application context.
    var backgroundColor: Int = appContext.getETColor(R.color.primaryEtColor)
    var customId: String = ""

    // Kept so setCheckedFun can reach the switch that is currently bound.
    var holder: MyDynamicWidget.DynamicViewHolder? = null

    var isChecked: Boolean = false

    override fun bind(holder: DynamicViewHolder) {
        this.holder = holder

        holder.itemView.apply {

            switchCompact.apply {
                text = title
            }

            switchCompact.setTextColor(appContext.getETColor(R.color.black))
            // Marks whose switch this is, so setCheckedFun leaves it alone once it is rebound.
            switchCompact.tag = this@SwitchWidget

            // the listener is removed first so restoring the state does not fire it
            switchCompact.setOnCheckedChangeListener(null)
            switchCompact.isChecked = isChecked
            // Writing the new state back to the widget lets a later bind restore what the user
            // chose.
            switchCompact.setOnCheckedChangeListener { _, isChecked ->
                this@SwitchWidget.isChecked = isChecked
                onCheckedChange?.invoke(isChecked)
            }

            switchCompact.tint(backgroundColor)
        }
    }

    fun setCheckedFun(checked: Boolean) {
        isChecked = checked
        // When nothing is bound, or the holder now shows another widget, only the stored value
        // changes, and the next bind applies it.
        holder?.itemView?.switchCompact?.takeIf { it.tag === this }?.isChecked = isChecked
    }
}
