/*
 * Two simple rows: TextWidget shows text with a style, line spacing and an optional click action,
 * and SpaceWidget shows a coloured gap of a set height.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import cz.jalmevel.et_kutils.R
import kotlinx.android.synthetic.main.widget_space.view.*
import kotlinx.android.synthetic.main.widget_text.view.*

open class TextWidget(idString: String = "") : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {
    var text: String = ""
    var typeface: Int = Typeface.NORMAL
    var linespacingMultiplier: Float = 1f

    override fun getViewLayoutId() = R.layout.widget_text

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            textView.text = text
            // A null typeface with a style picks the default font in that style, for example
            // Typeface.BOLD.
            textView.setTypeface(null, typeface)
            textView.setLineSpacing(0f, linespacingMultiplier)
            setOnClickListener(onClickListener)
            // setOnClickListener makes the view clickable even when given null, so clickability is
            // set again from the listener.
            isClickable = onClickListener != null
        }
    }
}

class SpaceWidget : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "") {
    var heightPx: Int = 0
    var marginLeftPx: Int = 0
    var marginRightPx: Int = 0
    // colour resource of the space, transparent by default
    var color: Int = R.color.transparent

    override fun getViewLayoutId() = R.layout.widget_space

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.space.apply {
            // This assumes the space sits in a FrameLayout; otherwise the cast fails.
            layoutParams = (layoutParams as android.widget.FrameLayout.LayoutParams).also {
                it.height = heightPx
                it.setMargins(marginLeftPx, 0, marginRightPx, 0)
            }
            setBackgroundResource(color)
        }
    }
}
