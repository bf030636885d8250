/*
 * Shows one section's content as a list of widgets. It reads the section's items from the
 * database, takes the first one and turns its text into widgets. Stored block JSON is rendered
 * directly, HTML is first converted to block JSON, and otherwise a placeholder text is shown.
 * Navigation setup shows a titled toolbar with a back button and passes false to the
 * bottom-navigation handler.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class PureBlockFragment : SectionWidgetFragment() {

    companion object {

        /**
         * The section goes into the arguments bundle rather than a constructor, so Android can
         * restore it when it recreates the fragment.
         */
        fun newInstance(section: SectionBrief): PureBlockFragment {
            val fragment = PureBlockFragment()
            val bundle = Bundle()
            bundle.putSerializable("BUNDLE_KEY_SECTION", section)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        if (activity is MainActivity) {
            activity.showToolbar(title = sectionTitle, showBack = true)
        }
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {
        // Only the first item of the returned list is rendered, and any further items are ignored.
        App.getDatabase().itemDao().loadBySectionGuid(section.guid).observeOnce(Observer<List<ItemFull>> { items ->
            val model = MyDynamicWidgetListModel()
            items.firstOrNull()?.apply {
                // Block JSON takes precedence over HTML, and blank counts as absent. For example,
                // a textBlocks value of "  " with non-blank textHtml falls through to the HTML
                // branch.
                if (!textBlocks.isNullOrBlank()) {
                    model.addAll(BlockRenderer.getWidgetsFromJson(textBlocks!!))
                } else if (!textHtml.isNullOrBlank()) {
                    // The HTML is parsed into the same JSON format that BlockRenderer reads, so
                    // both branches build widgets the same way.
                    val parser = HTMLParser()
                    val textJson = parser.parseToString(textHtml!!)
                    model.addAll(BlockRenderer.getWidgetsFromJson(textJson))
                } else {
                    // The item exists but has neither kind of text. The no-data message below
                    // covers an empty list instead.
                    model.add(
                        W.baseTextWidget(
                            appContext.getString(
                                R.string.no_formatted_text
                            )
                        )
                    )
                }
            } ?: model.add(W.baseTextWidget(appContext.getString(R.string.no_data)))
            // If the adapter is not set yet, the safe call skips the update and the built model is
            // discarded.
            w.adapter?.updateData(model)
        })
    }
}
