/*
 * Hosts the app's single navigation graph and turns signals from outside the UI into navigation.
 * One effect sends expired sessions to the email screen. Another maps recording events from
 * `RecordingStateHolder` to the recording, summary or main screen. A third applies a pending deep
 * link only once the session is ready and the stack has left the splash, code and permissions
 * screens, then reports it consumed. Inside `NavHost`, each destination wires its screen's
 * callbacks to `navigate`, `popBackStack` or `resetTo`, so the graph below fixes what Back can
 * return to.
 */
package ai.dalvetor.runwars.ui

import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.di.SessionEvents
import ai.dalvetor.runwars.service.RecordingEvent
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.ui.diagnostics.DiagnosticsScreen
import ai.dalvetor.runwars.ui.history.HistoryScreen
import ai.dalvetor.runwars.ui.main.MainScreen
import ai.dalvetor.runwars.ui.nav.DeepLinkTarget
import ai.dalvetor.runwars.ui.nav.DeepLinks
import ai.dalvetor.runwars.ui.nav.Route
import ai.dalvetor.runwars.ui.nav.resetTo
import ai.dalvetor.runwars.ui.onboarding.CodeScreen
import ai.dalvetor.runwars.ui.onboarding.ConsentScreen
import ai.dalvetor.runwars.ui.onboarding.DistrictScreen
import ai.dalvetor.runwars.ui.onboarding.EmailScreen
import ai.dalvetor.runwars.ui.onboarding.NextStep
import ai.dalvetor.runwars.ui.onboarding.NicknameScreen
import ai.dalvetor.runwars.ui.onboarding.OemTipsScreen
import ai.dalvetor.runwars.ui.onboarding.OptionalConsentScreen
import ai.dalvetor.runwars.ui.onboarding.PermissionsScreen
import ai.dalvetor.runwars.ui.onboarding.SplashScreen
import ai.dalvetor.runwars.ui.onboarding.WelcomeScreen
import ai.dalvetor.runwars.ui.profile.InboxScreen
import ai.dalvetor.runwars.ui.profile.SettingsScreen
import ai.dalvetor.runwars.ui.record.RecordingScreen
import ai.dalvetor.runwars.ui.summary.SummaryScreen
import ai.dalvetor.runwars.ui.zones.PrivateZonesScreen

import android.net.Uri

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import org.koin.compose.koinInject

/**
 * Корень навигации. Стартовый маршрут — [Route.Splash].
 */
@Composable
fun AppRoot(deepLinks: StateFlow<Uri?>, onDeepLinkConsumed: () -> Unit) {
    // One controller is shared by the three effects and by `NavHost`, so navigation triggered by
    // events and by screens acts on the same back stack.
    val nav = rememberNavController()
    val sessions = koinInject<SessionStore>()
    val events = koinInject<SessionEvents>()
    val recordingEvents = koinInject<RecordingStateHolder>()
    // Текущая сессия (null, пока её нет).
    val currentSession by sessions.session.collectAsStateWithLifecycle(initialValue = null)
    // The link stays here, and is re-read on every change, until `onDeepLinkConsumed` is called at
    // the end of the deep-link effect.
    val pendingDeepLink by deepLinks.collectAsStateWithLifecycle()

    // Истёкшая сессия → на экран входа.
    LaunchedEffect(Unit) {
        // Clears the whole back stack, so Back cannot return to screens from the expired session.
        // The HTTP client reports expiry from its own thread; navigation runs on the main thread.
        events.expired.collect { withContext(Dispatchers.Main) { nav.resetTo(Route.Email) } }
    }
    // Lives as long as `AppRoot` is in composition. Recording requests from outside the UI and
    // the ends of a recording are turned into navigation here.
    LaunchedEffect(Unit) {
        // Events are handled one at a time in arrival order. `Error` causes no navigation, so the
        // current screen is left as it is.
        recordingEvents.events.collect { event ->
            when (event) {
                is RecordingEvent.RequestStart -> nav.navigate(Route.Recording(event.world)) {
                    // A repeated start request while the recording screen is already on top does
                    // not stack a second copy.
                    launchSingleTop = true
                }
                is RecordingEvent.RequestMap -> nav.resetTo(Route.Main())
                is RecordingEvent.Finished -> nav.navigate(Route.Summary(event.activityId)) {
                    // This removes the recording screen and anything above `Main` but keeps
                    // `Main`, so Back from the summary lands on the map.
                    popUpTo<Route.Main> { inclusive = false }
                    launchSingleTop = true
                }
                is RecordingEvent.Cancelled -> nav.resetTo(Route.Main())
                is RecordingEvent.Error -> Unit
            }
        }
    }
    // Диплинк обрабатываем только при готовой сессии, дождавшись NavHost.
    LaunchedEffect(pendingDeepLink, currentSession?.isReady) {
        // The keys restart this effect whenever the link or the session's readiness changes. Each
        // early return just waits for the next change and leaves the link pending.
        val uri = pendingDeepLink ?: return@LaunchedEffect
        val session = currentSession ?: return@LaunchedEffect
        if (!session.isReady) return@LaunchedEffect
        // Дожидаемся NavHost, and the sign-in or onboarding step that made the session ready: it
        // navigates to Main itself, which would otherwise replace the link's screen.
        nav.currentBackStackEntryFlow.first { e ->
            listOf(Route.Splash::class, Route.Code::class, Route.Permissions::class).none { e.destination.hasRoute(it) }
        }
        // `parse` can return null for an unrecognised link, and that case is handled together with
        // the plain map target below.
        when (val target = DeepLinks.parse(uri)) {
            is DeepLinkTarget.MapCell -> nav.resetTo(Route.Main(tab = "map", h3 = target.h3))
            is DeepLinkTarget.Activity -> nav.navigate(Route.Summary(target.id)) { launchSingleTop = true }
            // Battle links have no screen of their own and open `Main` on its leaderboard tab with
            // the stack cleared.
            DeepLinkTarget.Battle -> nav.resetTo(Route.Main(tab = "leaderboard"))
            DeepLinkTarget.Recording -> nav.navigate(Route.Recording()) { launchSingleTop = true }
            // The map, share-token and unparsed links all fall back to the default `Main` with no
            // tab or cell.
            DeepLinkTarget.Map, is DeepLinkTarget.ShareToken, null -> nav.resetTo(Route.Main())
        }
        // If a key change cancels the effect while it is still waiting on the back stack, this
        // line is not reached, so the link stays pending and is handled by the restarted effect.
        onDeepLinkConsumed()
    }

    // Any route pushed by the effects above must have a matching `composable` entry below.
    NavHost(
        navController = nav,
        startDestination = Route.Splash,
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        // Все переходы между экранами — плавное появление и затухание.
        enterTransition = { fadeIn() },
        exitTransition = { fadeOut() },
        popEnterTransition = { fadeIn() },
        popExitTransition = { fadeOut() },
    ) {
        composable<Route.Splash> {
            // The splash screen chooses where to go. `resetTo` drops the splash itself, so Back
            // cannot return to it.
            SplashScreen { dest -> nav.resetTo(dest) }
        }

        // ── Онбординг ────────────────────────────────────────────────────────
        composable<Route.Welcome> {
            WelcomeScreen { nav.navigate(Route.Consent) }
        }
        composable<Route.Consent> {
            ConsentScreen { nav.navigate(Route.OptionalConsent) }
        }
        composable<Route.OptionalConsent> {
            OptionalConsentScreen { nav.navigate(Route.Email) }
        }
        composable<Route.Email> {
            // The email screen stays on the stack beneath `Code`, so `Code`'s `onBack` pops back
            // to it.
            EmailScreen { nav.navigate(Route.Code) }
        }
        composable<Route.Code> {
            CodeScreen(
                onAuthenticated = { next ->
                    when (next) {
                        // Every outcome after authentication resets the stack, so the welcome,
                        // consent, email and code screens are no longer reachable with Back.
                        NextStep.NICKNAME -> nav.resetTo(Route.Nickname)
                        NextStep.DISTRICT -> nav.resetTo(Route.District)
                        NextStep.PERMISSIONS -> nav.resetTo(Route.Permissions)
                        NextStep.MAIN -> nav.resetTo(Route.Main())
                    }
                },
                onBack = { nav.popBackStack() },
            )
        }

        // ── Онбординг регистрации ────────────────────────────────────────────
        composable<Route.Nickname> { NicknameScreen { nav.navigate(Route.District) } }
        // Registration steps are pushed rather than reset, so Back walks from permissions to
        // zones, district and nickname.
        composable<Route.District> { DistrictScreen { nav.navigate(Route.OnboardingZones) } }
        composable<Route.OnboardingZones> {
            PrivateZonesScreen(onboarding = true, onDone = { nav.navigate(Route.Permissions) })
        }
        // Finishing permissions resets to `Main`, which ends onboarding and also satisfies the
        // deep-link effect's wait on the back stack.
        composable<Route.Permissions> {
            PermissionsScreen(
                onDone = { nav.resetTo(Route.Main()) },
                onOemTips = { nav.navigate(Route.OemTips) },
            )
        }
        // Popping returns to whichever screen pushed this one, either permissions or settings.
        composable<Route.OemTips> { OemTipsScreen { nav.popBackStack() } }

        // ── Основное ─────────────────────────────────────────────────────────
        composable<Route.Main> { entry ->
            val args = entry.toRoute<Route.Main>()
            // `tab` and `h3` come from the route, so deep links and resets that build
            // `Route.Main(tab, h3)` pick the initial tab and focused cell.
            MainScreen(
                initialTab = args.tab,
                focusH3 = args.h3,
                onStartRecording = { world ->
                    nav.navigate(Route.Recording(world)) { launchSingleTop = true }
                },
                onOpenActivity = { id -> nav.navigate(Route.Summary(id)) },
                onOpenHistory = { nav.navigate(Route.History) },
                onOpenSettings = { nav.navigate(Route.Settings) },
                onOpenDiagnostics = { nav.navigate(Route.Diagnostics) },
                onOpenInbox = { nav.navigate(Route.Inbox) },
                onOpenZones = { nav.navigate(Route.PrivateZones) },
            )
        }
        // The world argument travels in the route, so `RecordingEvent.RequestStart` and a start
        // from the map open the same screen.
        composable<Route.Recording> { entry ->
            val world = entry.toRoute<Route.Recording>().world
            RecordingScreen(
                world = world,
                onBack = { nav.popBackStack() },
            )
        }
        composable<Route.Summary> { entry ->
            val id = entry.toRoute<Route.Summary>().activityId
            SummaryScreen(
                activityId = id,
                onBack = { if (!nav.popBackStack()) nav.resetTo(Route.Main()) },
                onOpenMap = { nav.resetTo(Route.Main()) },
            )
        }
        composable<Route.History> {
            HistoryScreen(
                onOpen = { id -> nav.navigate(Route.Summary(id)) },
                onBack = { nav.popBackStack() },
            )
        }
        // Logging out resets to `Welcome`, so no screen from the signed-in session remains
        // reachable.
        composable<Route.Settings> {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onOpenZones = { nav.navigate(Route.PrivateZones) },
                onOpenOem = { nav.navigate(Route.OemTips) },
                onLoggedOut = { nav.resetTo(Route.Welcome) },
            )
        }
        composable<Route.Diagnostics> {
            DiagnosticsScreen(onBack = { nav.popBackStack() })
        }
        composable<Route.PrivateZones> {
            // The same zone screen is used outside onboarding, but here finishing pops back to the
            // main screen or settings instead of moving on to permissions.
            PrivateZonesScreen(onboarding = false, onDone = { nav.popBackStack() })
        }
        composable<Route.Inbox> {
            InboxScreen(
                onBack = { nav.popBackStack() },
                onOpenDeepLink = { link ->
                    when (val target = DeepLinks.parse(Uri.parse(link))) {
                        is DeepLinkTarget.MapCell -> nav.resetTo(Route.Main(tab = "map", h3 = target.h3))
                        is DeepLinkTarget.Activity -> nav.navigate(Route.Summary(target.id))
                        DeepLinkTarget.Battle -> nav.resetTo(Route.Main(tab = "leaderboard"))
                        // Unlike the pending-link handler, a recording link from the inbox opens
                        // the default `Main` rather than the recording screen.
                        DeepLinkTarget.Recording, DeepLinkTarget.Map, is DeepLinkTarget.ShareToken, null -> nav.resetTo(Route.Main())
                    }
                },
            )
        }
    }
}
