package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import cz.jalmevel.et_kutils.R

/**
 * A dialog showing a list of widgets. loadData runs once the dialog is shown.
 */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {

    open var title: String = ""
    var adapter: MyDynamicWidgetAdapter? = null
    private var loadStarted = false

    open fun loadData() {}

    abstract fun initDialog(layout: View): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // There is no parent yet, because the dialog that will hold the layout is built
        // afterwards.
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_widgets, null)
        // Each new dialog gets a new provider, and the adapter is replaced with that one's.
        adapter = BaseWidgetProvider2().also { it.init(layout) }.adapter
        return initDialog(layout)
    }

    override fun onStart() {
        super.onStart()
        // posted, so that it runs after the dialog's own on-show work
        if (loadStarted) return
        // The flag survives later onStart calls, so returning to the dialog does not load again.
        loadStarted = true
        Handler(Looper.getMainLooper()).post { loadData() }
    }
}
