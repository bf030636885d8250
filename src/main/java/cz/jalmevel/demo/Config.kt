/*
 * Supplies the demo app's settings by overriding every listed property of the shared base config
 * with fixed values. Endpoint URLs are built with string templates from a few prefix fields, so
 * editing a prefix changes each endpoint derived from it. The notifications object is defined once
 * and then reused by settingsCategories. Property initializers run in declaration order, so a
 * field that reads another must stay below it.
 */
package cz.jalmevel.demo

import cz.jalmevel.cityguide.config.Category
import cz.jalmevel.cityguide.config.LocalizedNotification
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.config.OnBoardingPage
import cz.jalmevel.cityguide.config.PushCategoryGroup
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.getDp

class Config : cz.jalmevel.cityguide.config.Config() {

    /**
     * Prefix shared by the surveys, booking, departures and positions endpoints below.
     */
    val servicesBaseUrl = "https://preparator.cityapp.example/services/cityapp"
    val base = "https://preparator.cityapp.example"
    /**
     * Derived from base; two importDebugUrls entries are built from it.
     */
    val dataBaseUrl = "$base/data/cityapp"
    /**
     * Prefix for ticketSendUrl and ticketListUrl only.
     */
    val zavadyBaseUrl = "https://ticketing.cityapp.example/services/cityapp"
    override var preparatorUrl = "https://gitlab.com/exampleteam/playground/raw/master/demo/database2.xml"
    override var iconSetList: List<String> = listOf("thoseg", "mb", "thoseo", "00", "2", "1")
    override var showBottomTabBar: Boolean = true
    override var ticketSendUrl: String = "$zavadyBaseUrl/send_report"
    override var ticketListUrl: String = "$zavadyBaseUrl/my_defects"
    override var surveysUrl: String = "$servicesBaseUrl/surveys"
    override var clientBaseUrl: String = "https://gitlab.com/"

    override var bookingDaysUrl: String = "$servicesBaseUrl/available_days"
    override var bookingTermsUrl: String = "$servicesBaseUrl/available_terms"
    override var bookingSendUrl: String = "$servicesBaseUrl/reserve"

    override var departsUrl: String = "$servicesBaseUrl/bus_departures"
    override var mhdUrl: String = "$servicesBaseUrl/bus_positions"
    override var eventsScheme: String = "cityguide://newevents"

    /**
     * Entries mix https and plain http sources. Two of them come from dataBaseUrl and differ only
     * by the extra test segment. The fourth entry repeats the preparatorUrl value as a literal, so
     * changing preparatorUrl does not update it.
     */
    override var importDebugUrls: List<String> = listOf(
        "https://gitlab.com/exampleteam/playground/raw/master/demo/database_locnotif.xml",
        "$dataBaseUrl/output/current/cs/database.xml",
        "$dataBaseUrl/test/output/current/cs/database.xml",
        "https://gitlab.com/exampleteam/playground/raw/master/demo/database2.xml",
        "http://files.example/demo.xml",
        "http://files.example/kolin.xml"
    )
    /**
     * Both coordinates are declared nullable by the base type but are set here, so neither is null
     * in this config.
     */
    override var weatherDefaultLatitude: Double? = 50.05
    override var weatherDefaultLongitude: Double? = 14.344444
    override var defaultRootUrl: String = "https://www.cityapp.example"
    override var defaultLocation: DefaultLocation = DefaultLocation(48.0733261, 14.2294894, false)
    override var dashboard: Dashboard = Dashboard(toolbarHeightDefault = 80, toolbarHeightMin = 80, toolbarSizeMultiplier = 3, toolbarHeightDefaultMarginRight = 100)
    override var toolbarType: Int = 2
    /**
     * Converted with getDp(), unlike the raw numbers in dashboard and iconMapInset.
     */
    override var toolbarSize: Int = getDp(100)
    override var showToolbarDefaultColor: Boolean = true
    override var defectClient: String = "eternal"
    override var hideFilterImage: Boolean = true
    override var askPickedLocation: Boolean = true
    override var showFavorite: Boolean = true

    /**
     * The asset reference carries a tint query parameter holding a six-digit hex colour.
     */
    override var iconBackgroundIconUrl: String? = "assets://oval_eternal?tint=1F82C0"
    /**
     * Copies the value iconBackgroundIconUrl holds at construction, so reassigning
     * iconBackgroundIconUrl later leaves this field unchanged.
     */
    override var tileBackgroundIconUrl: String? = iconBackgroundIconUrl
    /**
     * Both insets are converted with getDp once, at construction, and each list holds a single
     * value.
     */
    override var iconBackgroundInset: List<Int> = listOf(getDp(2))
    override var iconInset: List<Int> = listOf(getDp(12))

    /**
     * Two login types, in this order: Google, then email link.
     */
    override var firebaseLoginTypes: List<FirebaseAuthUtils.LoginTypes>? = listOf(FirebaseAuthUtils.LoginTypes.GOOGLE, FirebaseAuthUtils.LoginTypes.EMAIL_LINK)

    override var shareEnabled = false
    override var useOldMapComponent = false

    /**
     * Category ids act as keys and names as display labels. The labels can repeat while the ids
     * stay distinct: the "ostatni-omezeni" and "ostatni" categories share one label. Ids must stay
     * unique within a list to tell categories apart. The localized part holds three categories, a
     * two-value zIndex list and eight region titles. The push part holds two groups with five
     * categories in all.
     */
    override var notifications: Notifications? =
        Notifications(
            localizedNotification = LocalizedNotification(
                categories = listOf(
                    Category(
                        id = "blok-cisteni",
                        name = "Blokové čištění"
                    ),
                    Category(
                        id = "pristavene-kontejnery",
                        name = "Přistavění kontejneru"
                    ),
                    Category(
                        id = "ostatni-omezeni",
                        name = "Ostatní"
                    )
                ),
                zIndex = listOf(1, 3),
                regionTitles = listOf(
                    "Sídliště Máj",
                    "Sídliště Vltava",
                    "České Vrbné",
                    "Historické centrum města",
                    "Sokolský ostrov",
                    "Suché Vrbné",
                    "Nemanice",
                    "Rožnov"
                ),
                settingsItemTitle = "Upozornění podle oblasti"
            ),
            pushCategoryGroups = listOf(
                PushCategoryGroup(
                    name ="Akce - upozornění",
                    categories = listOf(
                        Category(
                            id = "kultura",
                            name = "Kulturní"
                        ),
                        Category(
                            id = "sport",
                            name = "Sportovní"
                        ),
                        Category(
                            id = "ostatni",
                            name = "Ostatní"
                        )
                    )
                ),
                PushCategoryGroup(
                    name = "Aktuality - upozornění",
                    categories = listOf(
                        Category(
                            id = "novinky",
                            name = "Novinky"
                        ),
                        Category(
                            id = "uredni_deska",
                            name = "Úřední deska"
                        )
                    )
                )
            )
        )

    /**
     * Each pair maps a settings key to an optional Notifications value. Only "notifikace_new"
     * carries the notifications object, and the other three keys map to null. Because this
     * initializer reads notifications, moving it above that property would make it read null
     * instead.
     */
    override var settingsCategories: SettingsCategories =
        SettingsCategories(listOf("notifikace_new" to notifications, "aplikace" to null, "debug" to null, "verze" to null))

    /**
     * Four raw values, not passed through getDp, unlike the insets above.
     */
    override var iconMapInset: List<Int> = listOf(5, 5, 5, 5)

    /**
     * Fourteen onboarding pages, each pointing to an asset path. They are kept in list order.
     */
    override var onBoardingPages: List<OnBoardingPage>? = listOf(
        OnBoardingPage(path = "assets://welcome_ankety"),
        OnBoardingPage(path = "assets://welcome_zavady"),
        OnBoardingPage(path = "assets://welcome_mapy"),
        OnBoardingPage(path = "assets://welcome_cisteni"),
        OnBoardingPage(path = "assets://welcome_notifikace"),
        OnBoardingPage(path = "assets://welcome_doprava"),
        OnBoardingPage(path = "assets://welcome_mhd"),
        OnBoardingPage(path = "assets://welcome_kontakty"),
        OnBoardingPage(path = "assets://welcome_turismus"),
        OnBoardingPage(path = "assets://welcome_aktuality"),
        OnBoardingPage(path = "assets://welcome_prihlaseni"),
        OnBoardingPage(path = "assets://welcome_kamery"),
        OnBoardingPage(path = "assets://welcome_zivotni_situace"),
        OnBoardingPage(path = "assets://welcome_urad")
    )
}
