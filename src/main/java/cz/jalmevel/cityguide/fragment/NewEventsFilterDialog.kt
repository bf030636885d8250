/*
 * Shows a dialog that lets the user pick one second-level option of the events section's filter
 * control and stores it as a new-events filter. loadData takes both view models from the parent
 * fragment's scope and then calls showData. showData waits once for the section list, builds one
 * row and a divider per option sorted by sortIndex, and enables the buttons. The OK handler,
 * attached when the dialog is shown, writes the checked row into the saved filter map and posts
 * the map to the events view model.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.NewEventsFilterRowWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.util.TreeMap

class NewEventsFilterDialog : MyBaseDynamicWidgetDialogFragment()
{

    /**
     * Nullable because it is set only when a parent fragment exists; without one, showData does
     * nothing.
     */
    private var sectionViewModel: SectionViewModel? = null

    private lateinit var eventsViewModel: NewEventsViewModel

    override var title: String = appContext.getString(R.string.new_events_filter_dialog_title)

    var okButton: Button? = null
    var cancelButton: Button? = null

    override fun loadData()
    {
        super.loadData()

        parentFragment?.let {
            // Scoped to the parent fragment, so the dialog reads the same sections and writes the
            // same filters as the screen that opened it.
            sectionViewModel = ViewModelProviders.of(it).get(SectionViewModel::class.java)
            eventsViewModel = ViewModelProviders.of(it).get(NewEventsViewModel::class.java)
        }

        showData()
    }

    override fun initDialog(layout: View): Dialog
    {
        // Not cancelable, so back presses and outside taps don't close it; only the buttons do.
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()

        dialog.setOnShowListener {
            okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            // tlacitka jsou vypnuta dokud se nenactou data
            okButton?.isEnabled = false
            // A null positive listener in the builder, replaced here, means OK closes the dialog
            // only through the handler below.
            cancelButton?.isEnabled = false

            // The checked option becomes a filter of the events screen, kept in the prefs.
            okButton?.setOnClickListener {
                adapter?.model?.filterIsInstance<NewEventsFilterRowWidget>()?.firstOrNull { it.isChecked }?.let { row ->
                    CityguidePrefs.newEventsFilter = (CityguidePrefs.newEventsFilter ?: TreeMap()).apply { put(row.title ?: "", setOf(row.value ?: "")) }
                    // postValue delivers the map to observers on the main thread; with no checked
                    // row nothing is saved or posted, but the dialog still closes.
                    eventsViewModel.filters.postValue(CityguidePrefs.newEventsFilter)
                }
                dialog.dismiss()
            }
        }

        return dialog
    }

    /*
	Zobraz data
	 */
    fun showData()
    {
        sectionViewModel?.sections?.observeOnce(Observer { sectionsList ->

            val eventsSection = sectionsList.firstOrNull()

            val filterControl = eventsSection
                    ?.controls
                    ?.let { list ->
                        val control = list.firstOrNull { it.type == ControlType.FILTER.value }
                        // The first FILTER control is used; with no sections or no such control,
                        // filterControl is null and the list ends up empty.
                        control?.options?.filter { it.type == OptionType.SECOND_LEVEL_FILTER.value }
                    }


            val adapterData = MyDynamicWidgetListModel()

            // zapni tlacitka po nacteni dat
            okButton?.setEnabled(true)
            cancelButton?.setEnabled(true)

            filterControl
                    ?.sortedBy { it.sortIndex }
                    ?.forEach { option ->

                        val rowWidget = NewEventsFilterRowWidget()
                        rowWidget.title = option.name
                        rowWidget.value = option.value
                        rowWidget.paddingLeftPx = 0
                        rowWidget.paddingRightPx = 0

                        adapterData.add(rowWidget)
                        // Every option row, the last included, is followed by a divider.
                        adapterData.add(W.fiterDividerWidget())
                    }

            // The whole list is replaced in one update.
            adapter?.updateData(adapterData)
        })
    }

    companion object
    {
        fun newInstance(): NewEventsFilterDialog
        {
            return NewEventsFilterDialog()
        }
    }
}
