/*
 * Hosts every screen in one fragment container. The dashboard is placed once on first start. Each
 * later screen replaces the current one and is pushed on the back stack. Screens call back into
 * the activity to set the toolbar and bottom bar when they resume. The back button first asks the
 * shown BaseFragment whether it handled the press.
 */
package cz.jalmevel.cityguide

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.DashboardEditFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.ListEditorFragmentFinal
import cz.jalmevel.cityguide.fragment.MapboxFragmentFromStyle
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.activity_main.*
import java.util.HashMap

/**
 * The app's only activity: it starts on the dashboard and is the navigator between the screens.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        bottomNavigation.setOnNavigationItemSelectedListener {
            // Any tab selection pops the whole back stack back to the dashboard, whichever tab was
            // picked; returning true keeps the tab marked selected.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            true
        }
        // After a recreation the fragment manager restores the shown fragments itself, so adding
        // the dashboard again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DashboardFragment()).commit()
        }
    }

    /**
     * showBack defaults to whether there is anything to go back to, and the up arrow shows when
     * either flag is true. For example, a call with no arguments on an empty back stack hides the
     * arrow, while showBackButton = true forces it on.
     */
    fun showToolbar(color: Int? = null, title: String? = null, showBack: Boolean = supportFragmentManager.backStackEntryCount > 0, showBackButton: Boolean = showBack) {
        toolbar.title = title
        // A null color falls back to the primary color.
        toolbar.setBackgroundColor(color ?: getETColor(R.color.colorPrimary))
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack || showBackButton)
    }

    /**
     * The bar shows only when the screen asks for it and the city config allows it.
     */
    fun handleBottomNavigation(show: Boolean) = bottomNavigation.visible(show && App.config.showBottomTabBar)

    fun navigate(fragment: BaseFragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit()
    }

    fun navigateToDetail(itemGuid: Long?) {
        // A null guid navigates nowhere.
        itemGuid?.let { navigate(DetailFragment.newInstance(it)) }
    }

    fun navigateToEditorItemFragment(itemType: ItemType, sectionSlug: String, categories: HashMap<String, String>?) =
        navigate(EditorItemFragment.newInstance(itemType, sectionSlug, categories))

    /**
     * Opens the screen of a section by its type; a type without a screen here does nothing.
     */
    fun openSection(section: SectionBrief) {
        when (section.type) {
            TYPE_TEXT -> navigate(PureBlockFragment.newInstance(section))
            TYPE_EVENTS -> navigate(NewEventsFragment.newInstance(section))
            TYPE_EDITOR -> navigate(ListEditorFragmentFinal.newInstance(section))
            TYPE_SMS_REGISTRATION -> navigate(SMSRegistrationFragment())
            // The map URL is read only from a SectionFull; a plain SectionBrief passes null.
            TYPE_MAP -> navigate(MapboxFragmentFromStyle.newInstance(section, (section as? SectionFull)?.url))
            TYPE_DASHBOARD_EDIT -> navigate(DashboardEditFragment.newInstance())
        }
    }

    override fun onBackPressed() {
        // Only an explicit false from the fragment stops the default back. No fragment, or one
        // that is not a BaseFragment, gives null, which is not false, so back proceeds.
        if ((supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? BaseFragment)?.onBackPressed() != false) {
            super.onBackPressed()
        }
    }

    companion object {
        // section types, as the city database gives them
        const val TYPE_TEXT = 1
        const val TYPE_EVENTS = 2
        const val TYPE_EDITOR = 3
        const val TYPE_SMS_REGISTRATION = 4
        const val TYPE_MAP = 5
        const val TYPE_DASHBOARD_EDIT = 6
    }
}
