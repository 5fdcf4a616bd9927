package ai.dalvetor.runwars.di

import ai.dalvetor.runwars.BuildConfig
import ai.dalvetor.runwars.data.ChunkSigner
import ai.dalvetor.runwars.data.DeviceInfoProvider
import ai.dalvetor.runwars.data.api.ApiConfig
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.api.createHttpClient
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
import ai.dalvetor.runwars.device.DeviceInfo
import ai.dalvetor.runwars.domain.capture.H3Index
import ai.dalvetor.runwars.domain.capture.UberH3Index
import ai.dalvetor.runwars.push.PushManager
import ai.dalvetor.runwars.security.DeviceKey
import ai.dalvetor.runwars.service.RecordingStateHolder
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
import ai.dalvetor.runwars.work.ChunkUploadWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.uber.h3core.H3Core
import io.ktor.client.HttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Koin wiring. Infra first, then repositories (which need it), then ViewModels.
 */
val appModule: Module = module {
    single { SessionStore(androidContext()) }
    // Must stay a single: the HttpClient and the session observers only see each other's events if
    // they share one instance.
    single { SessionEvents() }
    // Bound as DeviceInfoProvider, so consumers ask for the interface, not DeviceInfo.
    single<DeviceInfoProvider> { DeviceInfo(androidContext(), get()) }

    // Device identity: the concrete [DeviceKey] doubles as the key source ([DeviceKeyProvider])
    // and the chunk signer ([ChunkSigner]).
    single { DeviceKey(androidContext()) } binds arrayOf(DeviceKeyProvider::class, ChunkSigner::class)

    // One database instance per process; every repository that needs it receives this same object.
    single { RunWarsDatabase.build(androidContext()) }

    // API endpoint configuration.
    single { ApiConfig(System.getProperty("runwars.apiBaseUrl") ?: BuildConfig.API_BASE_URL, BuildConfig.DEBUG) }

    // Resolved once when the client is built, so the expiry callback always notifies the same
    // SessionEvents singleton that the rest of the app observes.
    single<HttpClient> {
        val events = get<SessionEvents>()
        // Any session-expiry signal from the HTTP client is forwarded to SessionEvents instead of
        // being handled inside the network layer.
        createHttpClient(get(), get(), get()) { events.notifyExpired() }
    }
    single { RunWarsApi(get()) }

    // Repositories.
    single { CityRepository(get(), androidContext()) }
    single { MapRepository(get(), get(), get()) }
    single { AuthRepository(get(), get(), get(), get(), get()) }
    single { ProfileRepository(get(), get(), get()) }
    single { LeaderboardRepository(get()) }
    single { ShareRepository(get()) }
    single { ActivityRepository(get(), get(), get(), get()) }

    // H3 capture geometry backed by the Uber H3 library.
    single<H3Index> { UberH3Index(H3Core.newSystemInstance()) }

    // Recording state holder, one instance per process, shared by the recording ViewModels.
    single { RecordingStateHolder() }

    // Push notifications.
    single { PushManager(androidApplication(), get(), get()) }

    // ChunkUploadWorker takes its WorkerParameters from the definition parameters and is
    // registered under its own type qualifier, bound as a ListenableWorker.
    factory(TypeQualifier(ChunkUploadWorker::class)) { params ->
        ChunkUploadWorker(androidContext(), params.get<WorkerParameters>(), get<ActivityRepository>())
    } bind ListenableWorker::class

    // ViewModels.
    factory { OnboardingViewModel(get(), get(), get(), get()) }
    // ViewModels are factories, so each resolution builds a new instance, while the repositories
    // they receive stay the shared singles.
    factory { MapViewModel(get(), get(), get(), get(), get(), get()) }
    factory { RecordingViewModel(get(), get(), get(), get(), get()) }
    // activityId comes from the definition parameters, so callers must supply it with
    // parametersOf when resolving; resolving without it fails.
    factory { (activityId: String) -> SummaryViewModel(activityId, get<ActivityRepository>(), get<ShareRepository>(), get<CityRepository>()) }
    factory { HistoryViewModel(get()) }
    factory { LeaderboardViewModel(get(), get(), get()) }
    factory { ProfileViewModel(get(), get(), get()) }
    factory { SettingsViewModel(get(), get(), get(), get()) }
    factory { DiagnosticsViewModel(androidApplication(), get(), get(), get(), get()) }
    factory { PrivateZonesViewModel(get(), get()) }
    factory { InboxViewModel(get()) }
}
