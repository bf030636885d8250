/*
 * Lists the items of a section screen. Setting sectionGuid on the view model gives it the section.
 * The first sections result hands the first section's controls to handleControls. The live data
 * from getSectionsLiveData rebuilds the whole list on each change, with one row per item, section
 * after section.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Lists the items of the sections that getSectionsLiveData gives; the section's controls from the
 * database are handed to handleControls.
 */
open class ListFragmentFinal : SectionWidgetFragment() {

    /**
     * Scoped to this fragment through ViewModelProviders, so its data survives configuration
     * changes.
     */
    val sectionViewModel: SectionViewModel by lazy { ViewModelProviders.of(this).get(SectionViewModel::class.java) }

    open fun getSectionsLiveData(): MutableLiveData<List<SectionFull>> = sectionViewModel.sectionsLoaded

    open fun handleControls(controls: List<ControlFull>) {}

    override fun showData() {
        sectionViewModel.sectionGuid.value = section.guid
        // Only the first result is used; no section, or a section without controls, passes an
        // empty list.
        sectionViewModel.sections.observeOnce(Observer { sections ->
            handleControls(sections.firstOrNull()?.controls ?: listOf())
        })
        getSectionsLiveData().observe(viewLifecycleOwner, Observer { sections ->
            val model = MyDynamicWidgetListModel()
            // Each item is paired with its own section, which the row hands to the editor form.
            sections.forEach { s -> model.addAll(ListItemResolver.resolve(s.items.map { ListItem(it, s) }, navigator, activity)) }
            w.adapter.updateData(model)
        })
    }
}
