/*
 * Exercises AuthRepository, SessionStore and the HTTP client's token handling against StandIn's
 * server. verify exchanges a mailed code for tokens and a user, SessionStore keeps them with the
 * device ids, and later calls such as ProfileRepository.me carry them. When the server expires
 * access tokens, the client refreshes and retries. When sessions are revoked, the refresh is
 * refused, the session is cleared and SessionEvents.expired emits. Also checks what SessionStore
 * keeps across clearSession and how profile patches mirror into the session.
 */
package ai.dalvetor.runwars.data

import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.api.TokenResponse
import ai.dalvetor.runwars.data.api.UserDto
import ai.dalvetor.runwars.data.api.ConsentDto
import ai.dalvetor.runwars.data.repo.AuthRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.di.SessionEvents
import ai.dalvetor.runwars.security.DeviceKey
import ai.dalvetor.runwars.testing.StandIn
import android.app.Application
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in, token refresh and expiry, and the stored session, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthSessionTest {
    private lateinit var koin: Koin
    private val session get() = koin.get<SessionStore>()

    @Before fun setUp() { koin = StandIn.startApp() }

    @After fun tearDown() = stopKoin()

    @Test
    fun signInWithTheMailedCodeSavesTokensUserAndDevice() = runBlocking {
        val auth = koin.get<AuthRepository>()
        // The code is requested with spaces and capitals, yet the server then holds it under the
        // trimmed lowercase address.
        auth.requestCode("  Runner@Example.org ")
        // A wrong code fails with 400 invalid_code, and the correct code still verifies
        // afterwards.
        val err = runCatching { auth.verify("runner@example.org", "000000") }.exceptionOrNull() as ApiException
        assertEquals(400 to "invalid_code", err.status to err.code)

        val res = auth.verify("runner@example.org", StandIn.server.game.codeFor("runner@example.org")!!)

        assertTrue(res.isNew)
        val s = session.current()
        assertEquals(res.accessToken, s.accessToken)
        assertEquals(res.user!!.id, s.userId)
        assertEquals(res.deviceId, s.serverDeviceId)
        assertEquals("runner@example.org", s.email)
        // The device key made for the challenge is the one whose chain went out; its level shows.
        val key = koin.get<DeviceKey>()
        // In this environment the key reports a software level and a chain of one certificate.
        assertEquals(1, key.attestationChain()!!.size)
        assertEquals("software", key.attestationLevel())
        // Calls go out with the bearer token and the server's device id.
        assertEquals(res.user!!.id, koin.get<ProfileRepository>().me().id)
    }

    @Test
    fun rejectedAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val first = StandIn.signIn("refresh@example.org")
        // Access tokens are now expired on the server, so the first attempt of me() is rejected.
        StandIn.server.game.expireAccessTokens()

        val me = koin.get<ProfileRepository>().me()

        assertEquals(first.user!!.id, me.id)
        val tokens = session.tokens()!!
        // Both tokens differ afterwards, so the refresh also replaced the refresh token.
        assertNotEquals(first.accessToken, tokens.access)
        assertNotEquals(first.refreshToken, tokens.refresh)
    }

    @Test
    fun refusedRefreshClearsTheSessionAndSignalsExpiry() = runBlocking {
        StandIn.signIn("expired@example.org")
        // UNDISPATCHED starts collecting before the revoke, so the expiry event cannot be missed.
        // The timeout fails the test after 10 s.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { koin.get<SessionEvents>().expired.first() } }
        StandIn.server.game.revokeSessions()

        val err = runCatching { koin.get<ProfileRepository>().me() }.exceptionOrNull() as ApiException

        assertTrue(err.isUnauthorized)
        expired.await()
        assertFalse(session.current().isLoggedIn)
        assertNull(session.tokens())
    }

    @Test
    fun sessionStoreRoundTrip() = runBlocking {
        val user = UserDto(
            id = "u-9", nickname = "Nick", visibility = "me", hideStartEndM = 300,
            consents = listOf(ConsentDto("pdn"), ConsentDto("marketing")),
        )
        // The user's consents list pdn and marketing; map consent is then switched off separately
        // by setConsents.
        session.saveLogin(TokenResponse("a", "r", deviceId = "dev-9", user = user), "x@example.org")
        session.setConsents(map = false)
        session.setPushToken("rustore", "tok")
        session.setPushRegistered("tok")
        session.setLastOwnershipSync(1234L)
        val deviceId = session.localDeviceId()

        val s = session.current()
        assertTrue(s.isLoggedIn)
        assertEquals(listOf("u-9", "Nick", "me", "dev-9"), listOf(s.userId, s.nickname, s.visibility, s.serverDeviceId))
        assertEquals(300, s.hideStartEndM)
        assertEquals(listOf(true, false, true), listOf(s.consentPdn, s.consentMap, s.consentMarketing))
        assertEquals("tok", s.pushRegisteredToken)
        assertEquals(1234L, s.lastOwnershipSyncAt)

        // clearSession drops the tokens, the login and the sync time, and resets map consent to
        // true. It keeps the local device id and the push token.
        session.clearSession()
        val cleared = session.current()
        assertNull(session.tokens())
        assertFalse(cleared.isLoggedIn)
        assertTrue(cleared.consentMap)
        assertEquals(0L, cleared.lastOwnershipSyncAt)
        assertEquals(deviceId, session.localDeviceId())
        assertEquals("tok", cleared.pushToken)
    }

    @Test
    fun profilePatchMirrorsIntoTheSessionButKeepsTheSystemLocale() = runBlocking {
        StandIn.signIn("locale@example.org")
        val profile = koin.get<ProfileRepository>()
        // A session locale of system is not overwritten by the locale in a patch, while an
        // explicit ru stays ru.
        session.setLocale("system")

        profile.patch(PatchMeRequest(locale = "en", visibility = "friends"))
        assertEquals("system", session.current().locale)
        assertEquals("friends", session.current().visibility)

        session.setLocale("ru")
        profile.patch(PatchMeRequest(locale = "ru"))
        assertEquals("ru", session.current().locale)
        // A one-letter nickname is refused with the code invalid_nickname.
        val bad = runCatching { profile.patch(PatchMeRequest(nickname = "x")) }.exceptionOrNull() as ApiException
        assertEquals("invalid_nickname", bad.code)
    }
}
