/*
 * Builds the start screen once per view. It reads every section ordered by ord, reorders them by
 * the positions the user saved, and shows a tile for each section that opens it through
 * MainActivity. Subclasses get the sorted list through additionalFunToShowData before the tiles
 * are built.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The start screen: a tile for each section, in the order the user saved, else by ord.
 */
open class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = appContext.getString(R.string.app_name)

    /**
     * Unlike other screens, the dashboard never shows a back arrow and does show the bottom bar.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = false)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    open fun additionalFunToShowData(sections: List<SectionBrief>) {}

    override fun showData() {
        // observeOnce takes only the first result, so later database changes rebuild nothing until
        // showData runs again. Example: saved {7→0, 3→1} with sections guid 3, 5, 7, 9 in ord
        // order gives 7, 3, 5, 9.
        App.getDatabase().sectionDao().loadFullByQuery(SimpleSQLiteQuery("SELECT * FROM section ORDER BY ord")).observeOnce(Observer { all ->
            val saved = CityguidePrefs.dashboardMap
            // sortedBy is stable, so sections the user never placed stay in ord order after the placed ones
            val sections = all.sortedBy { saved[it.guid] ?: Int.MAX_VALUE }
            // Receives the list already in dashboard order.
            additionalFunToShowData(sections)
            val model = MyDynamicWidgetListModel()
            sections.forEach { section ->
                model.add(BasicDashboardWidget(section).also { it.onClickListener = View.OnClickListener { navigator?.openSection(section) } })
            }
            // Replaces the whole list in one update.
            w.adapter.updateData(model)
        })
    }
}
