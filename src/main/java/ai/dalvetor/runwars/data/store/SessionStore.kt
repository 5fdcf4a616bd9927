/*
 * Persists the client session, onboarding progress and local preferences in one Preferences
 * DataStore, and exposes them as Session values. Every write goes through the private edit helper,
 * so each setter runs as a single DataStore transaction. The session flow then emits a freshly
 * mapped Session after each commit. Reads fall back to the defaults in toSession when a key is
 * absent, so clearing a key brings back its default rather than null for non-nullable fields.
 */
package ai.dalvetor.runwars.data.store

import ai.dalvetor.runwars.data.api.TokenResponse
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so every SessionStore built from any Context shares the one DataStore
 * backed by the runwars_session file.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "runwars_session")

class SessionStore(private val context: Context) {
    // Maps the whole preference set again on every emission, so collectors get a new Session
    // whenever any key changes.
    val session: Flow<Session> = context.sessionDataStore.data.map { it.toSession() }

    // Takes a one-off snapshot of the latest stored state and does not follow later changes.
    suspend fun current(): Session = session.first()

    /** Access/refresh tokens read directly, without mapping the full session. */
    suspend fun tokens(): Tokens? {
        val p = context.sessionDataStore.data.first()
        val access = p[K.ACCESS]; val refresh = p[K.REFRESH]
        // If either token is missing or blank, the result is null rather than a partial pair.
        return if (!access.isNullOrBlank() && !refresh.isNullOrBlank()) Tokens(access, refresh) else null
    }

    suspend fun saveTokens(tokens: Tokens) {
        // Only the two tokens change; user, email and every other stored field stay as they were.
        edit { it[K.ACCESS] = tokens.access; it[K.REFRESH] = tokens.refresh }
    }

    // Tokens and email are always overwritten. Every other field is written only when the response
    // carries it, so an absent value keeps what was stored before instead of being cleared. All
    // writes happen in one edit, so observers never see the new tokens without the user fields
    // from the same response.
    suspend fun saveLogin(response: TokenResponse, email: String) {
        edit {
            it[K.ACCESS] = response.accessToken
            it[K.REFRESH] = response.refreshToken
            it[K.EMAIL] = email
            response.deviceId?.let { d -> it[K.SERVER_DEVICE_ID] = d }
            // When user is null no user id is written, so isLoggedIn then depends on a user id
            // left from an earlier login.
            response.user?.let { u ->
                it[K.USER_ID] = u.id
                u.nickname?.let { n -> it[K.NICKNAME] = n }
                u.avatarUrl?.let { a -> it[K.AVATAR] = a }
                u.homeDistrict?.id?.let { d -> it[K.HOME_DISTRICT] = d }
                // Privacy settings from the server user object.
                u.visibility?.let { v -> it[K.VISIBILITY] = v }
                u.hideStartEndM?.let { h -> it[K.HIDE_START_END] = h }
                // Restore the user's recorded consents; absent kinds are left unchanged.
                val kinds = u.consents.map { c -> c.kind }.toSet()
                // Flags are only raised here, never lowered. For example, kinds pdn and marketing
                // set those two to true and leave consentMap at its stored value, which reads as
                // true by default.
                if ("pdn" in kinds) it[K.CONSENT_PDN] = true
                if ("map_visibility" in kinds) it[K.CONSENT_MAP] = true
                if ("marketing" in kinds) it[K.CONSENT_MARKETING] = true
            }
        }
    }

    suspend fun clearSession() {
        edit {
            // Removes account, onboarding, consent, privacy and sync keys. It keeps the local
            // device id, world, locale, map layers, the OEM tips flag, and the push provider and
            // token. Removed keys read back as their defaults, so afterwards consentMap reads
            // true, visibility reads all and hideStartEndM reads 500.
            for (k in listOf(K.ACCESS, K.REFRESH, K.USER_ID, K.EMAIL, K.NICKNAME, K.AVATAR,
                K.SERVER_DEVICE_ID, K.ONBOARDING_DONE, K.CONSENT_PDN, K.CONSENT_MAP,
                K.CONSENT_MARKETING, K.HOME_DISTRICT, K.PUSH_REGISTERED, K.PERMISSIONS_DONE,
                K.VISIBILITY, K.HIDE_START_END, K.LAST_OWNERSHIP_SYNC)) it.remove(k)
        }
    }

    // Returns the stored id when it is non-blank. Otherwise it creates a random UUID, stores it
    // and returns it, so later calls and toSession see the same value. The id survives
    // clearSession because its key is not in that removal list.
    suspend fun localDeviceId(): String {
        context.sessionDataStore.data.first()[K.LOCAL_DEVICE_ID]?.let { if (it.isNotBlank()) return it }
        val created = UUID.randomUUID().toString()
        edit { it[K.LOCAL_DEVICE_ID] = created }
        return created
    }

    suspend fun setOnboardingDone(done: Boolean) = edit { it[K.ONBOARDING_DONE] = done }
    suspend fun setPermissionsDone(done: Boolean) = edit { it[K.PERMISSIONS_DONE] = done }
    suspend fun setOemTipsSeen(seen: Boolean) = edit { it[K.OEM_TIPS_SEEN] = seen }
    suspend fun setWorld(world: String) = edit { it[K.WORLD] = world }
    suspend fun setLocale(locale: String) = edit { it[K.LOCALE] = locale }
    // Unlike setProfile, a null here removes the key, so homeDistrictId reads back as null.
    suspend fun setHomeDistrict(id: String?) = edit { if (id == null) it.remove(K.HOME_DISTRICT) else it[K.HOME_DISTRICT] = id }
    suspend fun setLastOwnershipSync(at: Long) = edit { it[K.LAST_OWNERSHIP_SYNC] = at }
    // Each null argument leaves its flag untouched, so one call can change a single consent.
    suspend fun setConsents(pdn: Boolean? = null, map: Boolean? = null, marketing: Boolean? = null) = edit {
        pdn?.let { v -> it[K.CONSENT_PDN] = v }; map?.let { v -> it[K.CONSENT_MAP] = v }; marketing?.let { v -> it[K.CONSENT_MARKETING] = v }
    }

    // Null means unchanged here too, and all given flags are committed in one edit.
    suspend fun setLayers(mine: Boolean? = null, district: Boolean? = null, arenas: Boolean? = null, heat: Boolean? = null) = edit {
        mine?.let { v -> it[K.LAYER_MINE] = v }; district?.let { v -> it[K.LAYER_DISTRICT] = v }
        arenas?.let { v -> it[K.LAYER_ARENAS] = v }; heat?.let { v -> it[K.LAYER_HEAT] = v }
    }

    // Provider and token are handled independently: a null one is removed even when the other is
    // set.
    suspend fun setPushToken(provider: String?, token: String?) = edit {
        if (provider == null) it.remove(K.PUSH_PROVIDER) else it[K.PUSH_PROVIDER] = provider
        if (token == null) it.remove(K.PUSH_TOKEN) else it[K.PUSH_TOKEN] = token
    }

    // Null removes the recorded token, which toSession then maps to a null pushRegisteredToken.
    suspend fun setPushRegistered(token: String?) = edit { if (token == null) it.remove(K.PUSH_REGISTERED) else it[K.PUSH_REGISTERED] = token }

    /** Stores the given profile fields locally; null arguments leave the stored value unchanged. */
    suspend fun setProfile(nickname: String? = null, avatarUrl: String? = null, visibility: String? = null,
                           hideStartEndM: Int? = null, homeDistrictId: String? = null) = edit {
        nickname?.let { v -> it[K.NICKNAME] = v }
        avatarUrl?.let { v -> it[K.AVATAR] = v }
        visibility?.let { v -> it[K.VISIBILITY] = v }
        hideStartEndM?.let { v -> it[K.HIDE_START_END] = v }
        homeDistrictId?.let { v -> it[K.HOME_DISTRICT] = v }
    }

    // Routes every write through DataStore edit, which applies the block's changes as one atomic
    // commit and suspends until they are persisted.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.sessionDataStore.edit { block(it) }
    }

    // Each absent key falls back to the same default that the Session constructor declares.
    // Changing a default in only one place makes a fresh Session differ from a mapped empty store.
    // localDeviceId stays empty until localDeviceId() has stored one.
    private fun Preferences.toSession() = Session(
        accessToken = this[K.ACCESS],
        refreshToken = this[K.REFRESH],
        userId = this[K.USER_ID],
        email = this[K.EMAIL],
        nickname = this[K.NICKNAME],
        avatarUrl = this[K.AVATAR],
        serverDeviceId = this[K.SERVER_DEVICE_ID],
        localDeviceId = this[K.LOCAL_DEVICE_ID].orEmpty(),
        onboardingDone = this[K.ONBOARDING_DONE] ?: false,
        consentPdn = this[K.CONSENT_PDN] ?: false,
        consentMap = this[K.CONSENT_MAP] ?: true,
        consentMarketing = this[K.CONSENT_MARKETING] ?: false,
        homeDistrictId = this[K.HOME_DISTRICT],
        world = this[K.WORLD] ?: "foot",
        locale = this[K.LOCALE] ?: "system",
        layerMine = this[K.LAYER_MINE] ?: true,
        layerDistrict = this[K.LAYER_DISTRICT] ?: true,
        layerArenas = this[K.LAYER_ARENAS] ?: true,
        layerHeat = this[K.LAYER_HEAT] ?: false,
        pushProvider = this[K.PUSH_PROVIDER],
        pushToken = this[K.PUSH_TOKEN],
        pushRegisteredToken = this[K.PUSH_REGISTERED],
        permissionsDone = this[K.PERMISSIONS_DONE] ?: false,
        oemTipsSeen = this[K.OEM_TIPS_SEEN] ?: false,
        visibility = this[K.VISIBILITY] ?: "all",
        hideStartEndM = this[K.HIDE_START_END] ?: 500,
        lastOwnershipSyncAt = this[K.LAST_OWNERSHIP_SYNC] ?: 0L,
    )

    // The key names are what is stored on disk, so renaming one orphans the values already saved
    // under it. Each key's type must match the value written for it, such as Int for
    // hide_start_end_m and Long for the sync time.
    private object K {
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val USER_ID = stringPreferencesKey("user_id")
        val EMAIL = stringPreferencesKey("email")
        val NICKNAME = stringPreferencesKey("nickname")
        val AVATAR = stringPreferencesKey("avatar_url")
        val SERVER_DEVICE_ID = stringPreferencesKey("server_device_id")
        val LOCAL_DEVICE_ID = stringPreferencesKey("local_device_id")
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val CONSENT_PDN = booleanPreferencesKey("consent_pdn")
        val CONSENT_MAP = booleanPreferencesKey("consent_map")
        val CONSENT_MARKETING = booleanPreferencesKey("consent_marketing")
        val HOME_DISTRICT = stringPreferencesKey("home_district_id")
        val WORLD = stringPreferencesKey("world")
        val LOCALE = stringPreferencesKey("locale")
        val LAYER_MINE = booleanPreferencesKey("layer_mine")
        val LAYER_DISTRICT = booleanPreferencesKey("layer_district")
        val LAYER_ARENAS = booleanPreferencesKey("layer_arenas")
        val LAYER_HEAT = booleanPreferencesKey("layer_heat")
        val PUSH_PROVIDER = stringPreferencesKey("push_provider")
        val PUSH_TOKEN = stringPreferencesKey("push_token")
        val PUSH_REGISTERED = stringPreferencesKey("push_registered_token")
        val PERMISSIONS_DONE = booleanPreferencesKey("permissions_done")
        val OEM_TIPS_SEEN = booleanPreferencesKey("oem_tips_seen")
        val VISIBILITY = stringPreferencesKey("visibility")
        val HIDE_START_END = intPreferencesKey("hide_start_end_m")
        val LAST_OWNERSHIP_SYNC = longPreferencesKey("last_ownership_sync")
    }
}
