package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R

/**
 * A dialog showing a list of widgets. loadData runs once the dialog is shown.
 */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {

    open var title: String = ""
    var adapter: MyDynamicWidgetAdapter? = null

    open fun loadData() {}

    abstract fun initDialog(layout: View): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_widgets, null)
        adapter = MyDynamicWidgetAdapter()
        layout.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MyBaseDynamicWidgetDialogFragment.adapter
        }
        return initDialog(layout)
    }

    override fun onStart() {
        super.onStart()
        // posted, so that it runs after the dialog's own on-show work
        if (savedData) return
        savedData = true
        Handler(Looper.getMainLooper()).post { loadData() }
    }

    private var savedData = false
}
