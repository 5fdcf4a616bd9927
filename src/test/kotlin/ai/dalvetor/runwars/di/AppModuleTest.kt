/*
 * Checks that the app's Koin graph, as the application starts it under Robolectric, can build
 * every listed definition without throwing. The test never calls startKoin: StandIn.start only
 * prepares the server, the base URL property and the keystore, and GlobalContext.get returns the
 * graph already running. Each class is resolved once and the instances are discarded.
 * SummaryViewModel is resolved on its own because its definition takes a parameter. Three
 * assertions then pin wiring choices: the device key object, the API base URL and the push
 * provider.
 */
package ai.dalvetor.runwars.di

import ai.dalvetor.runwars.data.ChunkSigner
import ai.dalvetor.runwars.data.DeviceInfoProvider
import ai.dalvetor.runwars.data.api.ApiConfig
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.repo.AuthRepository
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.DeviceKeyProvider
import ai.dalvetor.runwars.data.repo.LeaderboardRepository
import ai.dalvetor.runwars.data.repo.MapRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.repo.ShareRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.capture.H3Index
import ai.dalvetor.runwars.push.PushManager
import ai.dalvetor.runwars.push.NoOpPushProvider
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.testing.StandIn
import ai.dalvetor.runwars.ui.diagnostics.DiagnosticsViewModel
import ai.dalvetor.runwars.ui.history.HistoryViewModel
import ai.dalvetor.runwars.ui.leaderboard.LeaderboardViewModel
import ai.dalvetor.runwars.ui.map.MapViewModel
import ai.dalvetor.runwars.ui.onboarding.OnboardingViewModel
import ai.dalvetor.runwars.ui.profile.InboxViewModel
import ai.dalvetor.runwars.ui.profile.ProfileViewModel
import ai.dalvetor.runwars.ui.profile.SettingsViewModel
import ai.dalvetor.runwars.ui.record.RecordingViewModel
import ai.dalvetor.runwars.ui.summary.SummaryViewModel
import ai.dalvetor.runwars.ui.zones.PrivateZonesViewModel
import io.ktor.client.HttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** Every definition of [appModule] resolves in Koin as RunWarsApp starts it. */
@RunWith(RobolectricTestRunner::class)
class AppModuleTest {

    /**
     * Stops the global Koin context so that the next test can start a fresh one; startKoin refuses
     * to run while a context is already started.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun everyDefinitionResolves() {
        // This must run before anything resolves, so that ApiConfig and the keystore see the
        // StandIn server and its keystore replacement.
        StandIn.start()
        val koin = GlobalContext.get()
        // Resolving by KClass throws on a missing definition or a failing constructor, which fails
        // the test; only success matters here.
        listOf(
            SessionStore::class, SessionEvents::class, DeviceInfoProvider::class, RunWarsDatabase::class,
            ApiConfig::class, HttpClient::class, RunWarsApi::class, CityRepository::class, MapRepository::class,
            AuthRepository::class, ProfileRepository::class, LeaderboardRepository::class, ShareRepository::class,
            ActivityRepository::class, H3Index::class, RecordingStateHolder::class, PushManager::class,
            OnboardingViewModel::class, MapViewModel::class, RecordingViewModel::class, HistoryViewModel::class,
            LeaderboardViewModel::class, ProfileViewModel::class, SettingsViewModel::class,
            DiagnosticsViewModel::class, PrivateZonesViewModel::class, InboxViewModel::class,
        ).forEach { koin.get<Any>(it) }
        // The definition needs a parameter, so it is resolved with an arbitrary activity id rather
        // than from the list above.
        koin.get<SummaryViewModel> { parametersOf("activity-1") }

        // One key serves as both the key source and the chunk signer.
        assertSame(koin.get<DeviceKeyProvider>(), koin.get<ChunkSigner>())
        // The base URL comes from the setting that points it at the stand-in server.
        assertEquals(StandIn.server.baseUrl, koin.get<ApiConfig>().baseUrl)
        // No push project id in this build: the no-op provider.
        assertTrue(koin.get<PushManager>().provider is NoOpPushProvider)
    }
}
