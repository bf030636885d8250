package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.model.SectionBrief

/**
 * A widget screen of one section, given in the arguments.
 */
open class SectionWidgetFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Throws when the arguments hold no section under this key.
     */
    val section: SectionBrief by lazy { arguments?.getSerializable("BUNDLE_KEY_SECTION") as SectionBrief }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, so the title is ready before onResume sets the toolbar.
        sectionTitle = section.title ?: ""
    }
}
