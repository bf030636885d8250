/*
 * Holds every per-city setting as an open property with a neutral default, so a city's subclass
 * overrides only what differs. App installs one instance at startup, and code reads it through
 * App.config. The data classes below describe nested settings: notification categories and
 * regions, push category groups, settings categories that pair a string with its notifications,
 * and onboarding pages.
 */
package cz.jalmevel.cityguide.config

import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils

/**
 * Settings of one city's app; a city's flavour overrides what differs.
 */
open class Config {
    open var preparatorUrl: String = ""
    open var iconSetList: List<String> = listOf()
    /**
     * Read by MainActivity.handleBottomNavigation; false hides the bottom bar on every screen,
     * even the dashboard.
     */
    open var showBottomTabBar: Boolean = true
    open var ticketSendUrl: String = ""
    open var ticketListUrl: String = ""
    open var surveysUrl: String = ""
    // base URL of the editor and SMS registration servers
    open var clientBaseUrl: String = ""
    open var bookingDaysUrl: String = ""
    open var bookingTermsUrl: String = ""
    open var bookingSendUrl: String = ""
    open var departsUrl: String = ""
    open var mhdUrl: String = ""
    open var eventsScheme: String = ""
    open var importDebugUrls: List<String> = listOf()
    /**
     * Null while the city sets no default weather position; latitude and longitude are separate,
     * so each can be null alone.
     */
    open var weatherDefaultLatitude: Double? = null
    open var weatherDefaultLongitude: Double? = null
    open var defaultRootUrl: String = ""
    /**
     * Zero coordinates with useLastKnown false unless the city overrides it.
     */
    open var defaultLocation: DefaultLocation = DefaultLocation(0.0, 0.0, false)
    open var dashboard: Dashboard = Dashboard(0, 0, 0, 0)
    open var toolbarType: Int = 0
    open var toolbarSize: Int = 0
    open var showToolbarDefaultColor: Boolean = true
    open var defectClient: String = ""
    open var hideFilterImage: Boolean = false
    open var askPickedLocation: Boolean = false
    open var showFavorite: Boolean = false
    open var iconBackgroundIconUrl: String? = null
    open var tileBackgroundIconUrl: String? = null
    open var iconBackgroundInset: List<Int> = listOf()
    open var iconInset: List<Int> = listOf()
    /**
     * Null means no login types are set, which differs from an empty list.
     */
    open var firebaseLoginTypes: List<FirebaseAuthUtils.LoginTypes>? = null
    open var shareEnabled: Boolean = false
    open var useOldMapComponent: Boolean = false
    open var notifications: Notifications? = null
    open var settingsCategories: SettingsCategories = SettingsCategories(listOf())
    open var iconMapInset: List<Int> = listOf()
    open var onBoardingPages: List<OnBoardingPage>? = null
}

data class Category(val id: String, val name: String)

data class LocalizedNotification(val categories: List<Category>, val zIndex: List<Int>, val regionTitles: List<String>, val settingsItemTitle: String)

data class Notifications(val localizedNotification: LocalizedNotification?, val pushCategoryGroups: List<PushCategoryGroup>)

data class PushCategoryGroup(val name: String, val categories: List<Category>)

data class OnBoardingPage(val path: String)

/**
 * Not a data class, so two instances compare by identity.
 */
class SettingsCategories(val categories: List<Pair<String, Notifications?>>)
