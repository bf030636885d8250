package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.getDp

/**
 * One row of a widget list: it names its layout and binds its data into the inflated view.
 */
abstract class MyDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder>(val widgetType: Int, val idString: String) {

    /**
     * getDp converts when the widget is made; the adapter applies these paddings on every bind.
     */
    var paddingLeftPx: Int = getDp(16)
    var paddingRightPx: Int = getDp(16)
    var paddingTopPx: Int = getDp(8)
    var paddingBottomPx: Int = getDp(8)

    var onClickListener: View.OnClickListener? = null

    abstract fun getViewLayoutId(): Int

    abstract fun bind(holder: VH)

    open class DynamicViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

/**
 * With an empty idString these widgets match only by identity in an id-based diff.
 */
abstract class MyNoIdDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> : MyDynamicWidget<VH>(-1, "")
