/*
 * A row that shows a title and the label of the selected value. A tap opens a single-choice dialog
 * over the labels; picking one stores its value, notifies the listener and rebinds the row.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import androidx.appcompat.app.AlertDialog
import cz.jalmevel.et_kutils.R
import kotlinx.android.synthetic.main.widget_text.view.*
import java.util.TreeMap

/**
 * Shows its title and the label of the chosen value; a tap offers the labels of texts to choose from.
 */
class TextPickerWidget<T>(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {
    var title: String = ""
    /**
     * The TreeMap keeps the labels sorted by key, and that order is the order of the dialog.
     */
    var texts: TreeMap<String, T> = TreeMap()
    var selectedItem: T? = null
    private var onSelected: ((T?) -> Unit)? = null

    fun setOnSelected(listener: (T?) -> Unit) {
        onSelected = listener
    }

    override fun getViewLayoutId() = R.layout.widget_text

    override fun bind(holder: DynamicViewHolder) {
        val labels = texts.keys.toList()
        // Shows the first label whose value equals selectedItem, or "-" when none does; the dialog
        // then has no item checked.
        holder.itemView.textView.text = "$title: ${labels.firstOrNull { texts[it] == selectedItem } ?: "-"}"
        holder.itemView.setOnClickListener { view ->
            AlertDialog.Builder(view.context).setTitle(title)
                .setSingleChoiceItems(labels.toTypedArray(), labels.indexOfFirst { texts[it] == selectedItem }) { dialog, i ->
                    selectedItem = texts[labels[i]]
                    onSelected?.invoke(selectedItem)
                    bind(holder)
                    dialog.dismiss()
                }.show()
        }
    }
}
