/*
 * Binds a recycled view that shows an image with a floating action button over it. bind sizes and
 * scales the photo from the open properties, loads it from drawableRes when that is set and from
 * url otherwise, then sets the button icon. The button's click state is set on every bind, because
 * the view may have served another widget.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.ViewGroup
import android.widget.ImageView

import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_image_with_button.view.*

/**
 * widget pro zobrazeni obrazku s buttonem
 */
open class ImageWidgetWithButton : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var backgroundColorRes: Int? = null

    var drawableRes: Int? = null

    var url: String = ""

    open var heightPx: Int = 200
    open var widthPx: Int = ViewGroup.LayoutParams.MATCH_PARENT
    override fun getViewLayoutId() = R.layout.widget_image_with_button

    var buttonRes: Int = R.drawable.ic_add

    open var scaleType = ImageView.ScaleType.CENTER_CROP

    var linkColor = R.color.white

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            photo.scaleType = scaleType

            // Sizes are raw pixels written into the existing layout params; widthPx defaults to
            // MATCH_PARENT and heightPx to 200.
            photo.layoutParams.height = heightPx
            photo.layoutParams.width = widthPx

            backgroundColorRes?.let {
                setBackgroundColor(context.getETColor(it))
            }

            // drawableRes takes precedence, so url is ignored whenever it is set.
            if (drawableRes != null) {
                GlideUtils.load(drawableRes!!, photo, photoProgressBar, holder.itemView.context.applicationContext, true)
            } else {
                GlideApp.with(appContext)
                    .load(url)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .fallback(R.drawable.placeholder)
                    .into(photo)

                // Here the progress bar is hidden at once, instead of being passed to the loader
                // as in the resource branch.
                photoProgressBar.visible(false)
            }

            floatingActionButton.setImageResource(buttonRes)
            if (onClickListener != null) {
                floatingActionButton.isClickable = true
                floatingActionButton.setOnClickListener(onClickListener)
            } else {
                // setOnClickListener makes the view clickable, so clickability is set after it
                floatingActionButton.setOnClickListener(null)
                floatingActionButton.isClickable = false
            }
        }
    }
}
