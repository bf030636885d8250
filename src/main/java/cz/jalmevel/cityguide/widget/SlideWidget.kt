/*
 * Rebuilds the slide row on every bind. It removes all pages and inflates one per SliderItem, each
 * sized from the screen width and heightPx with a gap after it. A page's picture is loaded from a
 * file under filesDir when resId is set, else from imageUrl.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_slide.view.*
import kotlinx.android.synthetic.main.widget_slide_page.view.*
import java.io.File
import java.util.ArrayList

/**
 * A row of pictures with titles that scrolls sideways.
 */
class SlideWidget(val items: ArrayList<SliderItem>) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, "slide") {
    var heightPx: Int = 0
    var cornerRadiusPx: Float = 0f
    var spaceBetwenImagesPx: Int = 0
    /**
     * The share of the screen width given to each page: 0.8 on a 1080 px wide screen gives 864 px
     * pages.
     */
    var pageWidthPercent: Float = 1f
    var textGravity: Int = 0

    /**
     * One page: its picture is the image at imageUrl, or the stored file at the path resId.
     */
    class SliderItem(val id: String, val title: String, val imageUrl: String?, val resId: String?, val onClick: View.OnClickListener)

    override fun getViewLayoutId() = R.layout.widget_slide

    override fun bind(holder: DynamicViewHolder) {
        val container = holder.itemView.slideContainer
        // Without this, a rebind would append a second set of pages.
        container.removeAllViews()
        val width = (appContext.resources.displayMetrics.widthPixels * pageWidthPercent).toInt()
        items.forEach { item ->
            val page = LayoutInflater.from(container.context).inflate(R.layout.widget_slide_page, container, false)
            page.layoutParams = LinearLayout.LayoutParams(width, heightPx).also { it.marginEnd = spaceBetwenImagesPx }
            // Only whether the radius is positive matters here: it turns clipping to the page's
            // outline on or off.
            page.clipToOutline = cornerRadiusPx > 0
            page.slideTitle.text = item.title
            page.slideTitle.gravity = textGravity
            // A black shadow with a 4 px radius around the title text.
            page.slideTitle.setShadowLayer(4f, 0f, 0f, Color.BLACK)
            // resId wins over imageUrl even when that file does not exist.
            GlideApp.with(page).load(item.resId?.let { File(appContext.filesDir, it) } ?: item.imageUrl)
                .placeholder(R.drawable.placeholder).into(page.slideImage)
            page.setOnClickListener(item.onClick)
            container.addView(page)
        }
    }
}
