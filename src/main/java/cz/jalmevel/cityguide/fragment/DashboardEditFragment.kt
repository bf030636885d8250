/*
 * Lets the user reorder dashboard sections by dragging, and saves the new order only when asked.
 * The first data shown is kept as a guid-to-position snapshot. After each move, the current
 * adapter order is compared with that snapshot, and the result is pushed through a live event that
 * enables or disables a save button. The button is inflated into the activity's coordinator
 * layout. Pressing it stores the current map in CityguidePrefs and goes back.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.livedata.SingleLiveEvent
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.SwipeAndDragHelper

class DashboardEditFragment : DashboardFragment() {

    override var sectionTitle: String = "Úprava hlavní obrazovky"
    /**
     * True while the current order differs from the snapshot. The saving button's enabled state
     * follows it.
     */
    private val dashboardItemIsMovedLiveData = SingleLiveEvent<Boolean>()

    private lateinit var recView: IndexFastScrollRecyclerView
    private var savingButtonLayout: CoordinatorLayout? = null

    /**
     * Maps section guid to the position it had when first shown. It is null until the first data
     * arrives and is never replaced later, so it stays the baseline for the whole screen.
     */
    private var oldSections: MutableMap<Long, Int>? = null


    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(
            title = sectionTitle,
            showBackButton = true
        )
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /**
     * The button is added here, after the activity exists, because its host layout is looked up
     * through the activity. addSavingButton also needs recView to be assigned already by
     * addToInitAdditional.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addSavingButton(requireContext())
    }

    /**
     * Switches the widget to drag mode. Every move runs checkChanges, so the save button tracks
     * the order live.
     */
    override fun addToInitAdditional(w: BaseWidgetProvider2){
        super.addToInitAdditional(w)
        w.swipeAndDragHelperDelegate = SwipeAndDragHelper.MoveSwipeAndDragHelperDelegate {
            checkChanges()
        }
        w.swipeAndDragHelperType = SwipeAndDragHelper.Type.DRAG
        w.recyclerView?.let {
            recView = it
        }
    }

    override fun additionalFunToShowData(sections: List<SectionBrief>){
        if(oldSections == null) {
            oldSections = mutableMapOf<Long, Int>()
            sections.forEachIndexed { i, section ->
                oldSections?.put(section.guid, i)
            }
        }
    }

    override fun showData() {
        super.showData()
        context?.let { context ->
            context.showOkDialog(
                "Informace",
                "Pokud si přejete změnit pořadí položek nacházejících se na hlavní obrazovce, vyberte položku, kterou chcete přesunout, dlouze ji podržte a následně přesuňte na požadovanou pozici."
            )
        }
    }

    /**
     * Positions are adapter indexes, so items that are not BasicDashboardWidget, or have no
     * section, are skipped but still count toward later indexes. If the adapter or its model is
     * null, the map is empty.
     */
    private fun createMap(): MutableMap<Long, Int>{
        val newIds = mutableMapOf<Long, Int>()
        w.adapter?.model?.forEachIndexed { index, sectionBrief ->
            (sectionBrief as? BasicDashboardWidget)?.section?.let { section ->
                newIds[section.guid] = index
            }

        }
        return newIds
    }

    /**
     * Only guids in the current map are compared. Example: baseline {10:0, 20:1}; after a swap the
     * current map is {20:0, 10:1}, so changed is true; swapping back gives false and disables the
     * button again.
     */
    private fun checkChanges(){
        var changed = false
        createMap().forEach{
            val old = oldSections?.get(it.key)
            if(old == null || old != it.value){
                changed = true
            }
        }

        dashboardItemIsMovedLiveData.value = changed
    }

    private fun save(){
        CityguidePrefs.saveDashboardMap(createMap())
    }

    private fun addSavingButton(context: Context){
        val h = getDp(50)
        // The button is added to the coordinator layout of this screen's view, found through the
        // activity; the null check keeps repeated activity-created calls from adding a second one,
        // and onDestroyView clears it so a recreated view gets its own.
        if(savingButtonLayout == null) {
            val inflater = LayoutInflater.from(context)
            val clCoordinatorLayout = requireActivity().findViewById<CoordinatorLayout>(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout)
            // The layout is inflated with attachToRoot false, so the addView below attaches it. If
            // the container is not found, it is never attached.
            savingButtonLayout = inflater.inflate(R.layout.layout_saving_button, clCoordinatorLayout, false) as CoordinatorLayout

            val savingButton = savingButtonLayout!!.findViewById<MaterialButton>(R.id.savingButton)!!
            val container = savingButtonLayout!!.findViewById<CoordinatorLayout>(R.id.coordinatorButton)!!
            clCoordinatorLayout?.addView(savingButtonLayout)

            container.layoutParams = (container.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
            }
            savingButton.layoutParams = (savingButton.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = h
                gravity = Gravity.CENTER
                setMargins(getDp(16), getDp(8), getDp(16), getDp(8))
            }
            savingButton.text = getString(R.string.save)
            // Saves first, then navigates back, so the stored order matches what was on screen.
            savingButton.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    save()
                    requireActivity().onBackPressed()
                }
            })

            val shape = GradientDrawable()
            // A 25dp radius is half of the 50dp button height, which gives fully rounded ends.
            shape.cornerRadius = getDp(25f)
            savingButton.background = shape
            container.setBackgroundColor(context.getETColor(cz.jalmevel.et_kutils.R.color.white))

            // Bottom padding equal to the button height lets the last items scroll out from under
            // the button.
            recView.setPadding(recView.paddingLeft, recView.paddingTop, recView.paddingRight, h)


            // Tied to the view lifecycle, so the observer is dropped along with the view that owns
            // this button.
            dashboardItemIsMovedLiveData.observe(viewLifecycleOwner, Observer {
                savingButton.isEnabled = it
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        savingButtonLayout = null
    }

    companion object {

        fun newInstance() = DashboardEditFragment()
    }
}
