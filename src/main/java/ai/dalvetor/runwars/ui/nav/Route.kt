/*
 * Lists the app's navigation destinations as serializable types in one holder. Screens without
 * arguments are objects, and screens with arguments are data classes. The tab keys at the end are
 * plain strings used by Main.tab.
 */
package ai.dalvetor.runwars.ui.nav

import kotlinx.serialization.Serializable

object Route {
    @Serializable object Splash
    @Serializable object Welcome
    @Serializable object OnboardingZones
    @Serializable object Permissions
    @Serializable object OemTips

    /**
     * With no arguments, Main opens on the map tab with no cell selected. Main.tab is a plain
     * String, so it accepts any value, not only the TAB_ keys.
     */
    @Serializable
    data class Main(
        val tab: String = TAB_MAP,
        /** Индекс соты H3 или null. */
        val h3: String? = null,
    )
    /**
     * Because world defaults to null, Recording() needs no argument.
     */
    @Serializable data class Recording(val world: String? = null)

    /** Сводка тренировки по activityId. */
    @Serializable data class Summary(val activityId: String)
    @Serializable object History
    @Serializable object District
    @Serializable object Inbox

    @Serializable object Email
    @Serializable object Code
    @Serializable object Nickname

    @Serializable object Settings
    @Serializable object PrivateZones
    @Serializable object Consent
    @Serializable object OptionalConsent
    @Serializable object Diagnostics

    // Ключи вкладок для Main.tab
    const val TAB_MAP = "map"
    const val TAB_PROFILE = "profile"
    const val TAB_LEADERBOARD = "leaderboard"
}
