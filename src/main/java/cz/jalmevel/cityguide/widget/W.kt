/*
 * Factory functions that return library widgets already set up: plain and bold text, list headers
 * with top padding, a slide row, a 1 dp divider and an edit text.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.ArrayList

/**
 * The app's common widgets.
 */
object W {
    fun baseTextWidget(text: String) = TextWidget().also { it.text = text }

    fun detailHeaderWidget(text: String) = TextWidget().also {
        it.text = text
        it.typeface = Typeface.BOLD
    }

    fun listHeaderWidget(text: String, first: Boolean) = detailHeaderWidget(text).also {
        // Puts 8 dp above the first header of a list and 24 dp above the rest, converted to
        // pixels.
        it.paddingTopPx = if (first) getDp(8) else getDp(24)
    }

    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>) = SlideWidget(items)

    fun fiterDividerWidget() = SpaceWidget().also {
        it.heightPx = getDp(1)
        // A colour resource id, not a colour value.
        it.color = R.color.grayDelimiter
        it.paddingTopPx = 0
        it.paddingBottomPx = 0
    }

    fun getEditTextWidget(hint: String, text: String?, inputType: Int, imeOptions: Int, delegate: IEditTextDelegate? = null) = EditTextWidget().also {
        it.hint = hint
        it.textValue = text
        it.inputTypeEditText = inputType
        it.imeOptionsEditText = imeOptions
        // The text-change delegate is attached only when one is given.
        delegate?.let { d -> it.setTextChangedDelegate(d) }
    }
}
