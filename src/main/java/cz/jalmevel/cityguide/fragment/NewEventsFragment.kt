/*
 * Shows the events of a city-guide section as a widget list, in one of two modes chosen by the
 * fragment arguments. In memory mode a list of item guids is posted to NewEventsViewModel and the
 * resolved items are shown only as date-grouped rows. In section mode, the section from
 * SectionViewModel and the saved tag filters from NewEventsViewModel are zipped. Each new pair
 * rebuilds MyDynamicWidgetListModel with a highlight slider, long-term, important and per-filter
 * rows, and the date groups. Filter rows open another instance of this fragment in memory mode
 * through showEventsSimple, and filter edits go through CityguidePrefs before being re-posted to
 * the view model.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.NewFilterEventWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.addXdays
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.TreeMap

class NewEventsFragment : SectionWidgetFragment() {
    companion object {
        /**
         * Argument key for the guid list; its presence in the arguments is what makes showData
         * take the memory branch.
         */
        const val BUNDLE_ITEMS_FROM_MEMORY = "BUNDLE_ITEMS_FROM_MEMORY"

        fun newInstance(section: SectionBrief): NewEventsFragment {
            val f = NewEventsFragment()
            val b = Bundle()
            b.putSerializable("BUNDLE_KEY_SECTION", section)
            f.arguments = b
            return f
        }

        /**
         * The guid list is stored beside the section so that showData can re-resolve the items
         * through the view model instead of reading them from the serialized section.
         */
        fun newInstanceWithSectionFromMemory(sectionFullFromMemory: SectionFull): NewEventsFragment {
            val f = NewEventsFragment()
            val b = Bundle()
            b.putSerializable("BUNDLE_KEY_SECTION", sectionFullFromMemory)
            val guids = mutableListOf<Long?>()
            for (item in sectionFullFromMemory.items) guids.add(item.guid)
            // mutableListOf returns an ArrayList, which is Serializable, so the cast succeeds.
            b.putSerializable(BUNDLE_ITEMS_FROM_MEMORY, guids as Serializable)
            f.arguments = b
            return f
        }
    }

    private val sectionViewModel: SectionViewModel by lazy {
        ViewModelProviders.of(this).get(SectionViewModel::class.java)
    }
    internal val newEventsViewModel: NewEventsViewModel by lazy {
        ViewModelProviders.of(this).get(NewEventsViewModel::class.java)
    }

    /**
     * Shared row list for both branches, handed to the adapter after each rebuild.
     */
    internal val model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Seeds the filters LiveData from prefs, falling back to an empty TreeMap. A TreeMap keeps
        // keys sorted, so filter rows appear in key order.
        newEventsViewModel.filters.postValue(CityguidePrefs.newEventsFilter ?: TreeMap())
    }

    override fun showData() {
        // A non-empty model means the rows were already built, for example when the fragment is
        // shown again, so nothing is reloaded.
        if (model.size() > 0)
            return

        w.showLoading()

        // The arguments are read with an unchecked cast; a missing key or another type yields null
        // and selects the section branch.
        if (arguments?.getSerializable(BUNDLE_ITEMS_FROM_MEMORY) as? List<Long> != null) {
            val itemsFromMemory = arguments?.getSerializable(BUNDLE_ITEMS_FROM_MEMORY) as? List<Long>
            newEventsViewModel.itemsGuids.postValue(itemsFromMemory)
            // Once guids are posted, the items LiveData delivers the resolved items, which are
            // filtered, sorted and rendered here.
            newEventsViewModel.items.observeOnce(Observer { itemsUnsorted->
                val items = itemsUnsorted
                        .filter {
                            // Items whose relevant dates are null or empty are dropped, as they
                            // would fit no date group.
                            ItemUtils.getRelevantDates(it.dates)?.isNotEmpty() ?: false
                        }
                        .sortedWith(DatesComparator)
                model.also {
                    model.add(SpaceWidget().also { it.heightPx = getDp(16) })
                    if (items.isNullOrEmpty()) {
                        model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                    } else {
                        items.also {
                            // only non-empty groups get a header, the first of them is marked as first
                            var position = 0
                            groupedByDate(items).forEach { (dateText, itms) ->
                                if (itms.isNotEmpty()) {
                                    model.add(W.listHeaderWidget(dateText, position == 0))
                                    // Items are wrapped with a null section because this mode has
                                    // no owning section.
                                    model.addAll(ListItemResolver.resolve(itms.map { ListItem(it, null) }, navigator, activity))
                                    position++
                                }
                            }
                        }
                    }
                }
                w.adapter?.updateDataUsingDiff(model)
                w.recyclerView?.scrollToPosition(0)
                w.hideLoading()

            })
        } else {
            sectionViewModel.sectionGuid.postValue(section.guid)
            // Remembers the last rendered pair so that a repeated emission of equal values skips
            // the rebuild and the jump back to the top.
            var lastSections: List<SectionFull>? = null
            var lastFilters: TreeMap<String, Set<String>>? = null

            zip(sectionViewModel.sections, newEventsViewModel.filters).observe(this, Observer { (sections, filters) ->
                if (sections == lastSections && filters == lastFilters) return@Observer
                lastSections = sections
                lastFilters = filters

                // The section is picked by the guid this fragment was opened with. If none
                // matches, items is null and only the unavailable text is shown after the filter
                // rows.
                val main = sections?.firstOrNull { it.guid == section.guid }
                val items = main?.items
                        ?.filter {
                            ItemUtils.getRelevantDates(it.dates)?.isNotEmpty() ?: false
                        }
                        ?.sortedWith(DatesComparator)

                // Every emission rebuilds the whole list, so old rows are removed first; without
                // this, rows would repeat on each filter change.
                model.clear()
                model.also {
                    // The slider is added only when at least one item carries the highlighted
                    // attribute.
                    items?.let { filterHighlighted(it) }?.takeIf { it.isNotEmpty() }?.also {
                        model.add(W.slideWidget(ArrayList(
                                it.map { item ->
                                    SlideWidget.SliderItem("", title = item.title
                                            ?: appContext.getString(R.string.events), imageUrl = item.thumbnailUrl, resId = item.thumbnailPath?.value, onClick = View.OnClickListener { navigator?.navigateToDetail(itemGuid = item.guid) })
                                })).also {
                            it.paddingTopPx = getDp(16)
                            it.heightPx = getDp(160)
                            it.cornerRadiusPx = getDp(6f)
                            it.spaceBetwenImagesPx = getDp(8)
                            // Each slider page takes 0.3 of the width, so about three pages are
                            // visible at once.
                            it.pageWidthPercent = 0.3f
                            it.textGravity = Gravity.BOTTOM
                        })
                    }

                    model.add(EventsFilterWidget("Dlouhodobé").also {
                        it.title = appContext.getString(R.string.long_term)
                        it.paddingBottomPx = getDp(2)
                        // The count is computed when the list is built; the click handler filters
                        // the same items again to get the list it opens.
                        it.count = items?.let { filterLongterm(it) }?.size ?: 0
                        it.onClickListener = View.OnClickListener {
                            val events = items?.let { filterLongterm(it) }
                                    ?: emptyList()
                            val title = getString(R.string.long_term_events_INT_ARG, events.size)
                            showEventsSimple(title, events)
                        }
                    })

                    val count = items?.let { filterImportant(it) }?.size ?: 0
                    // Unlike the long-term row, which is shown even with a count of 0, the
                    // important row is added only when at least one item matches.
                    if (count > 0) {
                        model.add(EventsFilterWidget("Důležité").also {
                            it.paddingTopPx = getDp(0)
                            it.paddingBottomPx = getDp(2)
                            it.title = appContext.getString(R.string.important)
                            it.count = count
                            it.onClickListener = View.OnClickListener {
                                val events = items?.let { filterImportant(it) } ?: emptyList()
                                val title = appContext.getString(R.string.important_events_INT_ARG, events.size)
                                showEventsSimple(title, events)
                            }
                        })
                    }

                    // One row per saved filter: the key is the displayed title, and the value is
                    // the set of tags an item must match at least one of.
                    filters?.forEach { filter ->
                        model.add(EventsFilterWidget(filter.key).also { w ->
                            w.paddingTopPx = getDp(0)
                            w.paddingBottomPx = getDp(2)
                            w.title = filter.key
                            w.setCancelOnClick(View.OnClickListener {
                                // Removing from prefs and re-posting the prefs value makes the zip
                                // emit again, which rebuilds the list without that filter.
                                CityguidePrefs.removeNewEventsFilter(filter.key)
                                newEventsViewModel.filters.postValue(CityguidePrefs.newEventsFilter)
                            })
                            w.count = items?.let { filterByTags(it, filter.value) }?.size ?: 0
                            w.onClickListener = View.OnClickListener {
                                val events = items?.let { filterByTags(it, filter.value) }
                                        ?: emptyList()
                                showEventsSimple("${filter.key} (${events.size})", events)
                            }

                        })
                    }

                    // The add-filter button is offered only while fewer than three filters exist:
                    // with two saved it shows, with three it is hidden.
                    if (filters == null || filters.size < 3) {
                        model.add(NewFilterEventWidget("+ Přidat filtr").also {
                            it.paddingTopPx = getDp(4)
                            it.paddingBottomPx = getDp(4)
                            it.title = appContext.getString(R.string.add_filter)
                            it.onClickListener = View.OnClickListener {
                                showAddFilteredDialog()
                            }
                        })
                    }

                    if (items == null || items.isEmpty()) {
                        model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                    } else {
                        // Long-term items are kept out of the date groups; they are reachable only
                        // through the long-term row.
                        val filteredItems = filterNotLongterm(items)
                        // only non-empty groups get a header, the first of them is marked as first
                        var position = 0
                        groupedByDate(filteredItems).forEach { (dateText, itms) ->
                            if (itms.isNotEmpty()) {
                                model.add(W.listHeaderWidget(dateText, position == 0))
                                model.addAll(ListItemResolver.resolve(itms.map { ListItem(it, main) }, navigator, activity))
                                position++
                            }
                        }
                    }
                }
                w.adapter?.updateDataUsingDiffByIdStr(model)
                w.recyclerView?.scrollToPosition(0)
                w.hideLoading()
            })
        }
    }

    internal fun showAddFilteredDialog() {
        val transaction = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("dialog_filter_events")
        // If a dialog with this tag is already attached, nothing is shown, so repeated taps cannot
        // stack dialogs.
        if (prev != null) return

        NewEventsFilterDialog.newInstance().also { dialog->
            // Shown first, so the dialog and its window exist when they are sized below.
            dialog.show(transaction, "dialog_filter_events")
            // Executing the transaction at once makes dialog.dialog and its window available for
            // the sizing that follows.
            childFragmentManager.executePendingTransactions()

            val lp = WindowManager.LayoutParams()
            dialog.dialog?.window?.let {
                lp.copyFrom(it.attributes)
                // Width is 60 % of the screen; for example, 1080 px becomes 648 px.
                lp.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            // If the window is null, the safe call skips the assignment and the dialog keeps its
            // default size.
            dialog.dialog?.window?.attributes = lp

        }
    }

    /**
     * Wraps the chosen items in an in-memory SectionFull and navigates to a memory-mode instance,
     * where they appear under date headers with the given title.
     */
    internal fun showEventsSimple(title: String, items: List<ItemFull>) {
        navigator?.navigate(newInstanceWithSectionFromMemory(SectionFull().also {
            it.guid = 2135412
            it.title = title
            it.items = items
        }) as BaseFragment)
    }

    /**
     * mutableMapOf keeps insertion order, so the groups come in the order today, tomorrow, the day
     * after, later. An item with several matching dates can appear in more than one group.
     */
    internal fun groupedByDate(items: List<ItemFull>): MutableMap<String, List<ItemFull>> {
        return mutableMapOf(
                "Dnes" to items.let { filterToday(it) },
                "Zítra" to items.let { filterTommorow(it) },
                "Pozítří" to items.let { filterDayAfterTommorow(it) },
                "Déle" to items.let { filterAfter(it) }
        )
    }

    /**
     * True when any of the item's dates starts on the same day as the given date, according to
     * DateUtils.isSame; dates without a start never match.
     */
    private fun startsAtDay(item: ItemFull, date: Date): Boolean {
        return item.dates.any {
            it.startDate?.let { startDate ->
                DateUtils.isSame(startDate, date)
            } ?: false
        }
    }

    /**
     * Same scan as startsAtDay, but using DateUtils.isAfter against the given date.
     */
    private fun startsAfterDay(item: ItemFull, date: Date): Boolean {
        return item.dates.any {
            it.startDate?.let { startDate ->
                DateUtils.isAfter(startDate, date)
            } ?: false
        }
    }

    /**
     * The span runs from the first relevant start to the last relevant end, in whole days by
     * integer division, and must exceed 5. For example, 6 days 0 h gives 6 and counts as
     * long-term, while 5 days 23 h gives 5 and does not.
     */
    private fun isLongterm(item: ItemFull): Boolean {
        val dates = ItemUtils.getRelevantDates(item.dates) ?: return false
        if (dates.isEmpty()) return false
        val startDate = dates.firstOrNull { it.startDate != null }?.startDate
        val endDate = dates.lastOrNull { it.endDate != null }?.endDate
        return startDate != null && endDate != null && (endDate.time - startDate.time) / (24 * 60 * 60 * 1000) > 5
    }

    /**
     * Also an item with a relevant date that began before today: it has not ended, so it runs today.
     */
    private fun filterToday(items: List<ItemFull>) = items.filter { startsAtDay(it, Date()) ||
            ItemUtils.getRelevantDates(it.dates)?.any { date -> date.startDate?.before(DateUtils.startOfDay(Date())) == true } == true }
    /**
     * The reference dates are taken from Date() at each call, so the groups follow the device
     * clock when the list is rebuilt.
     */
    private fun filterTommorow(items: List<ItemFull>) = items.filter { startsAtDay(it, Date().addXdays(1)) }
    private fun filterDayAfterTommorow(items: List<ItemFull>) = items.filter { startsAtDay(it, Date().addXdays(2)) }
    /**
     * The later group takes items starting after the point two days ahead, as judged by
     * DateUtils.isAfter.
     */
    private fun filterAfter(items: List<ItemFull>) = items.filter { startsAfterDay(it, Date().addXdays(2)) }
    internal fun filterNotLongterm(items: List<ItemFull>) = items.filter { !isLongterm(it) }
    internal fun filterLongterm(items: List<ItemFull>) = items.filter { isLongterm(it) }
    /**
     * Matches by attribute type only; the attribute value is not checked.
     */
    internal fun filterImportant(items: List<ItemFull>) = items.filter { it.attributes.any { it.type == AttributeType.EVENT_IMPORTANT.value } }
    /**
     * An item matches when any of its tag attributes has a value in the given set, so the filter
     * acts as an OR over its tags.
     */
    internal fun filterByTags(items: List<ItemFull>, tags: Set<String>) = items.filter { it.attributes.any { it.type == AttributeType.TAG.value && tags.contains(it.value) } }
    internal fun filterHighlighted(items: List<ItemFull>) = items.filter { it.attributes.any { attr -> attr.type == AttributeType.EVENT_HIGHLIGHTED.value } }
}
