package cz.jalmevel.et_kutils.widgetBase.widgets

import android.content.res.ColorStateList
import android.graphics.Color
import com.google.android.material.button.MaterialButton
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getETColor
import kotlinx.android.synthetic.main.widget_rounded_button.view.*

class RoundedButtonWidget : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "") {
    var fillColor: Int? = null
    var textColorRes: Int = R.color.white
    // -2 and -1 are the WRAP_CONTENT and MATCH_PARENT values of ViewGroup.LayoutParams.
    var heightPx: Int = -2
    var widthPx: Int = -1
    var roundRadiusPx: Float = 0f
    var text: String = ""
    var enable: Boolean = true

    // the button this widget was bound to last; a recycled view bound to another widget is left alone
    private var button: MaterialButton? = null

    /**
     * Sets enable, and at once on the bound button too.
     */
    fun buttonEnable(enable: Boolean) {
        this.enable = enable
        // The tag check ensures that only a button still showing this widget is changed.
        button?.takeIf { it.tag === this }?.isEnabled = enable
    }

    override fun getViewLayoutId() = R.layout.widget_rounded_button

    override fun bind(holder: DynamicViewHolder) {
        button = holder.itemView.roundedButton.apply {
            // The tag records which widget this recycled button shows now.
            tag = this@RoundedButtonWidget
            layoutParams = layoutParams.also {
                it.height = heightPx
                it.width = widthPx
            }
            // The radius is cut to whole pixels.
            cornerRadius = roundRadiusPx.toInt()
            // a disabled button turns grey so the two states are told apart
            backgroundTintList = ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.LTGRAY, fillColor ?: context.getETColor(R.color.colorPrimary))
            )
            setTextColor(context.getETColor(textColorRes))
            text = this@RoundedButtonWidget.text
            isEnabled = enable
            setOnClickListener(onClickListener)
        }
    }
}
