/*
 * Runs one test server per JVM and sets up what the app needs to reach it. server is built lazily
 * on first use. start swaps in a fresh game on every call, publishes the base URL as a system
 * property and installs the keystore replacement. startApp also sets up a synchronous WorkManager
 * and starts Koin with appModule. signIn then goes through the app's own AuthRepository. signIn
 * reads the global Koin by default, so start or startApp must come first.
 */
package ai.dalvetor.runwars.testing

import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.di.appModule
import ai.dalvetor.runwars.data.api.TokenResponse
import ai.dalvetor.runwars.data.repo.AuthRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.SessionStore
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.androidx.workmanager.factory.KoinWorkerFactory
import org.koin.androidx.workmanager.koin.workManagerFactory
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.City
import stubs.server.Game
import stubs.server.StandInServer
import java.net.BindException

/**
 * Shared fixture for Robolectric tests that need the game's backend: the stand-in server
 * (`stubs/server`), started once per JVM on 127.0.0.1, with the app pointed at it through the
 * `runwars.apiBaseUrl` system property, and the `AndroidKeyStore` stand-in (`stubs/keystore`).
 *
 * ```
 * @RunWith(RobolectricTestRunner::class)
 * @Config(application = Application::class)      // Koin started by the test instead of RunWarsApp
 * class MyScreenTest {
 *     @Before fun setUp() { StandIn.startApp() }   // server + keystore + Koin as RunWarsApp starts it
 *     @After fun tearDown() = stopKoin()
 *     @Test fun x() { StandIn.signIn("runner@example.org") ... }  // signed in, onboarding done
 * }
 * ```
 * Where RunWarsApp itself starts Koin, call [start] in `@Before` instead of [startApp]. The build
 * passes the server's port and base URL to the test JVM (surefire), so the app reads them already
 * in `RunWarsApp.onCreate`. [server]`.game` holds the server's state (e.g. `codeFor(email)`, and the
 * hooks `expireAccessTokens()` / `revokeSessions()`); a second user is made by signing in with
 * another email.
 */
object StandIn {
    /**
     * Names of the system properties the build passes in and the app reads.
     */
    private const val PORT = "runwars.standin.port"
    private const val BASE_URL = "runwars.apiBaseUrl"

    val server: StandInServer by lazy {
        // A missing or non-numeric port becomes 0, which lets the server pick a free one.
        val port = System.getProperty(PORT)?.toIntOrNull() ?: 0
        // If the configured port is taken, the server falls back to a free port; baseUrl reports
        // whichever port it got.
        val s = try { StandInServer(port) } catch (e: BindException) { StandInServer(0) }
        // The value of start() is what the lazy holds, so the server is started once per JVM.
        s.start()
    }

    /**
     * Starts the server (once) with a fresh game, so no test sees another's users, runs or cells,
     * points the app at it and installs the keystore stand-in.
     */
    fun start(): StandInServer {
        // Only the game is replaced; the server keeps running across tests.
        server.game = Game(City.load())
        // AppModuleTest checks that ApiConfig reports this value.
        System.setProperty(BASE_URL, server.baseUrl)
        AndroidKeyStoreStandIn.install()
        return server
    }

    /**
     * [start], a WorkManager for tests (synchronous, Koin's worker factory), then Koin as
     * `RunWarsApp.onCreate` starts it; the stored session is cleared.
     */
    fun startApp(context: Context = ApplicationProvider.getApplicationContext()): Koin {
        start()
        // The synchronous executor runs enqueued work inline, and KoinWorkerFactory builds workers
        // with dependencies from Koin.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(KoinWorkerFactory()).build(),
        )
        val koin = startKoin {
            androidLogger(Level.NONE)
            androidContext(context)
            workManagerFactory()
            modules(appModule)
        }.koin
        // Each test starts signed out.
        runBlocking { koin.get<SessionStore>().clearSession() }
        return koin
    }

    /**
     * Signs [email] in through the app's own [AuthRepository] with the code the server made; with
     * [onboarded], a nickname and home district are set and onboarding is marked done.
     */
    fun signIn(email: String, onboarded: Boolean = true, koin: Koin = GlobalContext.get()): TokenResponse = runBlocking {
        val auth = koin.get<AuthRepository>()
        auth.requestCode(email)
        // Reads the login code while holding the game's monitor.
        val res = auth.verify(email, synchronized(server.game) { server.game.codeFor(email)!! })
        if (onboarded) {
            // The local part keeps only letters and digits, is padded with '0' to at least 3
            // characters and is cut at 20: "a.b" becomes "ab0".
            val nick = email.substringBefore('@').filter { it.isLetterOrDigit() }.padEnd(3, '0').take(20)
            // The city's first district is the home district.
            koin.get<ProfileRepository>().patch(PatchMeRequest(nickname = nick, homeDistrictId = server.game.city.districts.first().id))
            koin.get<SessionStore>().setOnboardingDone(true)
        }
        res
    }
}
