package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.DeviceInfoProvider
import ai.dalvetor.runwars.data.api.DeviceBlock
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.api.TokenResponse
import ai.dalvetor.runwars.data.api.VerifyRequest
import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.store.SessionStore
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

/**
 * Passwordless entry: the user is emailed a code, then verifies it together
 * with a device block. The block carries the device key's public key (created
 * for a SHA-256 challenge over "email:code") and, when it can be read, the
 * key's attestation chain.
 */
class AuthRepository(
    private val api: RunWarsApi,
    private val session: SessionStore,
    private val device: DeviceInfoProvider,
    private val keys: DeviceKeyProvider,
    private val db: RunWarsDatabase,
) {
    suspend fun requestCode(email: String) {
        api.requestCode(normalize(email))
    }

    suspend fun verify(email: String, code: String): TokenResponse {
        val clean = normalize(email)
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest("$clean:${code.trim()}".toByteArray(Charsets.UTF_8))
        // Key work runs on the IO dispatcher so it never blocks the caller's thread.
        val pubkeyB64 = withContext(Dispatchers.IO) { keys.ensureKey(challenge) }
        // The chain is optional: if it can't be read, or is empty, send none.
        val chain = withContext(Dispatchers.IO) { runCatching { keys.attestationChain() }.getOrNull() }
        val response = api.verify(
            VerifyRequest(
                email = clean,
                code = code.trim(),
                device = DeviceBlock(
                    model = device.model,
                    osVersion = device.osVersion,
                    appVersion = device.appVersion,
                    pubKey = pubkeyB64,
                    attestationChain = chain?.takeIf { it.isNotEmpty() },
                ),
            ),
        )
        session.saveLogin(response, clean)
        api.resetAuthCache()
        return response
    }

    suspend fun logout() {
        // A failed server logout is ignored, so the local session and cache are still cleared when
        // offline or when the token is already invalid.
        runCatching { api.logout() }
        session.clearSession()
        api.resetAuthCache()
        // The local inbox belongs to the signed-in session: never let the
        // previous account's personal state survive into the next sign-in
        // on this device.
        runCatching { db.inbox().clear() }
    }

    /**
     * Both requestCode and verify pass the email through here, so each call sends the same form of
     * the address.
     */
    private fun normalize(email: String) = email.trim().lowercase()
}
