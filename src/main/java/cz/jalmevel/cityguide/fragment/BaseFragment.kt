package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 * A screen of the app: it sets the activity's toolbar for itself whenever it is shown.
 */
open class BaseFragment : Fragment() {

    open var sectionTitle: String = ""
    /**
     * Read when the fragment is constructed, so App.onCreate must have set appContext by then.
     */
    var sectionColor: Int = appContext.getETColor(R.color.primaryEtColor)

    val navigator: MainActivity?
        get() = activity as? MainActivity

    /**
     * The default gives the section's title, a back arrow when the back stack is not empty, and no
     * bottom bar.
     */
    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(title = sectionTitle)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /**
     * False when the screen handled the back press itself.
     */
    open fun onBackPressed(): Boolean = true

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a screen coming back from the back stack sets its toolbar
        // again.
        prepareNavigation(requireActivity())
    }
}
