/*
 * Turns items, each paired with its section, into clickable text rows for the widget list. A row's
 * key is built from the item guid. A tap goes through MainActivity: to the editor form when the
 * item came from the editor API, otherwise to its detail screen.
 */
package cz.jalmevel.cityguide

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.extractCategories
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class ListItem(val item: ItemFull, val section: SectionBrief?)

object ListItemResolver {
    /**
     * A row for each item; a tap opens the item's detail, or the editor form for an editor item.
     */
    fun resolve(items: List<ListItem>, navigator: MainActivity?, activity: FragmentActivity?): List<MyDynamicWidget<*>> = items.map { listItem ->
        TextWidget("item_${listItem.item.guid}").also {
            // An item without a title shows an empty row.
            it.text = listItem.item.title ?: ""
            it.onClickListener = View.OnClickListener {
                val editorItem = listItem.item.editorItem
                if (editorItem != null) {
                    // The section's categories go to the form as well; with no navigator (the
                    // fragment is detached) a tap does nothing.
                    navigator?.navigate(EditorItemFragment.newInstance(editorItem, listItem.section?.extractCategories()))
                } else {
                    navigator?.navigateToDetail(itemGuid = listItem.item.guid)
                }
            }
        }
    }
}
