/*
 * Adds an editor mode to the list screen: when the section's controls include a slug control, the
 * list is loaded from the editor API by the section's slug, and a floating add button is placed in
 * the activity's coordinator layout. handleControls turns the mode on. refreshBasedOnSlug fetches
 * the items and publishes the single section into the shared section view model. The lifecycle
 * callbacks hide, show, reload and finally remove the button, and the slugBased flag is what makes
 * onResume reload.
 */
package cz.jalmevel.cityguide.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.extractCategories
import cz.jalmevel.cityguide.utils.extractDefaultItemType
import cz.jalmevel.cityguide.utils.extractSlug
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ListEditorFragmentFinal : ListFragmentFinal()
{
    var fab: FloatingActionButton? = null
    private var slugBased = false

    /**
     * Points the base list at sectionsLoaded, the same live data that refreshBasedOnSlug writes
     * into.
     */
    override fun getSectionsLiveData(): MutableLiveData<List<SectionFull>>
    {
        return sectionViewModel.sectionsLoaded
    }

    override fun handleControls(controls: List<ControlFull>)
    {
        super.handleControls(controls)
        // Only the presence of a control with the slug type matters and its contents are not read;
        // several such controls still trigger a single setup.
        controls.firstOrNull { it.type == ControlType.SECTION_SLUG.value }?.let { prepareUpdateBasedOnSlug() }
    }

    private fun prepareUpdateBasedOnSlug()
    {
        // Set before the first load so that later resumes know to reload.
        slugBased = true
        refreshBasedOnSlug()

        // Pull-to-refresh then repeats the same slug request.
        w.swipeToRefresh { refreshBasedOnSlug() }
    }

    private fun refreshBasedOnSlug()
    {
        w.swipeLayout?.isRefreshing = true

                val slug = section.extractSlug()
                // observeOnce handles just the first response of this request, and the device's
                // OneSignal id is sent alongside the slug.
                CityguideClient.editorInstance.getItems(slug, OneSignalUtils.id).observeOnce(Observer { response ->

                    if (response is ApiSuccessResponse && response.body.errorCode == null)
                    {
                        val sectionFull = SectionFull.fromBrief(section)
                        // Null entries and items whose conversion returns null are dropped, and a
                        // missing item list gives an empty section rather than an error.
                        sectionFull.items = response.body.items?.mapNotNull { it?.toItemFull(section) } ?: emptyList()

                        // The list is replaced by this one section, so any other sections it held
                        // are gone.
                        sectionViewModel.sectionsLoaded.value = listOf(sectionFull)

                        // addFab builds the button only on the first success, so later refreshes
                        // leave it, and the section it captured, as they are.
                        addFab(sectionFull)
                    }
                    else
                    {
                        toast("Nepodařilo se načíst data")
                    }

                    // The spinner is stopped on both outcomes, with the view update posted to the
                    // main thread.
                    GlobalScope.launch(Dispatchers.Main)
                    {
                        w.swipeLayout?.isRefreshing = false
                    }
                })
    }

    override fun onPause()
    {
        super.onPause()

        fab?.visible(false)
    }

    override fun onResume()
    {
        super.onResume()

        fab?.visible(true)

        // Each resume of a slug-based list reloads, so items added in the editor screen appear on
        // return.
        if (slugBased) refreshBasedOnSlug()
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // The button was added to the activity layout, so it leaves it together with the fragment.
        fab?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    fun addFab(section: SectionBrief)
    {
        if (fab == null)
        {
            // The button lives in the activity's coordinator layout rather than the fragment's own
            // view, which is why onPause, onResume and onDestroy manage it by hand.
            val rootLayout: CoordinatorLayout = requireActivity().findViewById(R.id.coordinator)
            fab = LayoutInflater.from(context).inflate(R.layout.layout_fab_add, rootLayout, false) as FloatingActionButton

            fab?.setOnClickListener {

                // The click reads the item type, slug and categories from the section passed on
                // the first call.
                navigator?.navigateToEditorItemFragment(section.extractDefaultItemType(), section.extractSlug(), section.extractCategories())
            }

            fab?.also { rootLayout.addView(it) }
        }
    }

    companion object
    {
        // A null section leaves arguments unset, so the fragment then carries no section bundle.
        fun newInstance(section: SectionBrief?): ListEditorFragmentFinal
        {
            val leff = ListEditorFragmentFinal()

            section?.let {
                leff.arguments = bundleOf("BUNDLE_KEY_SECTION" to it)
            }

            return leff
        }
    }
}
