package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.api.AchievementsResponse
import ai.dalvetor.runwars.data.api.ApiJson
import ai.dalvetor.runwars.data.api.ConsentRequest
import ai.dalvetor.runwars.data.api.FeedResponse
import ai.dalvetor.runwars.data.api.MissionsResponse
import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.api.PrivateZoneDto
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.api.UserDto
import ai.dalvetor.runwars.data.api.str
import ai.dalvetor.runwars.data.db.InboxEntity
import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.device.LocalePrefs
import android.util.Log
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

/**
 * Профиль, согласия, приватные зоны, миссии/достижения/лента и инбокс.
 * Инбокс читается из локальной БД и подтягивается с сервера.
 */
class ProfileRepository(
    private val api: RunWarsApi,
    private val session: SessionStore,
    private val db: RunWarsDatabase,
) {
    // ----- профиль -----

    suspend fun me(): UserDto {
        val u = api.me()
        session.setProfile(u.nickname, u.avatarUrl, u.visibility, u.hideStartEndM, u.homeDistrict?.id)
        return u
    }

    suspend fun patch(request: PatchMeRequest): UserDto {
        val u = api.patchMe(request)
        // Null fields in the response fall back to the values just sent, so the session keeps what
        // the user chose even if the server omits them.
        session.setProfile(
            u.nickname ?: request.nickname, u.avatarUrl,
            u.visibility ?: request.visibility, u.hideStartEndM ?: request.hideStartEndM,
            u.homeDistrict?.id ?: request.homeDistrictId,
        )
        // A null locale leaves the stored locale unchanged, and so does a stored "system" choice,
        // for which the server is sent the effective language.
        request.locale?.let { if (session.current().locale != LocalePrefs.SYSTEM) session.setLocale(it) }
        return u
    }

    // ----- согласия и приватные зоны -----

    suspend fun consent(kind: String, docVersion: String, accepted: Boolean) {
        api.consent(ConsentRequest(kind, docVersion, accepted))
        // Other kinds are still sent to the server but change no local flag.
        when (kind) {
            "pdn" -> session.setConsents(pdn = accepted)
            "map_visibility" -> session.setConsents(map = accepted)
            "marketing" -> session.setConsents(marketing = accepted)
        }
    }

    suspend fun privateZones(): List<PrivateZoneDto> = api.privateZones()

    /**
     * The radius is clamped to 100..1000 m, so 50 becomes 100 and 5000 becomes 1000.
     */
    suspend fun addPrivateZone(lat: Double, lon: Double, radiusM: Int): PrivateZoneDto =
        api.addPrivateZone(PrivateZoneDto(lat = lat, lon = lon, radiusM = radiusM.coerceIn(100, 1000)))

    suspend fun deletePrivateZone(id: String) {
        api.deletePrivateZone(id)
    }

    /**
     * Регистрирует сохранённый в сессии push-токен на сервере: только для
     * авторизованного пользователя и только если этот токен ещё не
     * зарегистрирован. Возвращает true, если регистрация прошла.
     */
    suspend fun registerPushTokenIfNeeded(): Boolean {
        val s = session.current()
        val token = s.pushToken ?: return false
        val provider = s.pushProvider ?: return false
        // Skips logged-out users and a token that is already registered, so the same token is not
        // sent twice.
        if (!s.isLoggedIn || s.pushRegisteredToken == token) return false
        return try {
            api.pushToken(provider = provider, token = token)
            // The token is recorded only after the call succeeds, so a failed attempt is retried
            // on the next call.
            session.setPushRegistered(token)
            true
        } catch (e: Exception) {
            Log.w(TAG, "push token registration failed: ${e.message}")
            false
        }
    }

    // ----- экспорт/удаление данных -----

    suspend fun requestExport() {
        api.exportMe()
    }

    suspend fun requestDeletion() {
        api.deleteMe()
    }

    // ----- миссии / достижения / лента -----

    suspend fun missions(): MissionsResponse = api.missions()

    suspend fun achievements(): AchievementsResponse = api.achievements()

    suspend fun feed(cursor: String? = null): FeedResponse = api.feed(cursor)

    // ----- инбокс -----

    fun observeInbox(): Flow<List<InboxEntity>> = db.inbox().observeAll()

    fun observeUnread(): Flow<Int> = db.inbox().observeUnread()

    /**
     * Подтягивает события инбокса с сервера и кеширует их локально (`upsert`).
     * Если `title`/`body`/`deeplink` в ответе нет, они читаются из payload.
     */
    suspend fun syncInbox() {
        val resp = api.notifications(cursor = null)
        val entities = resp.items.map { d ->
            InboxEntity(
                id = d.id,
                kind = d.kind,
                title = d.title ?: d.payload.str("title"),
                body = d.body ?: d.payload.str("body"),
                deeplink = d.deeplink ?: d.payload.str("deeplink"),
                payloadJson = d.payload?.let { ApiJson.json.encodeToString(JsonObject.serializer(), it) },
                createdAt = d.createdAt.parseInstant() ?: System.currentTimeMillis(),
                readAt = d.readAt.parseInstant(),
                local = false,
            )
        }
        db.inbox().upsertAll(entities)
    }

    /**
     * Вставляет локальное событие инбокса, не перетирая уже существующую
     * запись с тем же id (`INSERT OR IGNORE`).
     */
    suspend fun addLocalInbox(entry: InboxEntity) {
        db.inbox().insertIgnore(entry)
    }

    suspend fun markRead(id: String, local: Boolean) {
        // The local row is marked first. A server failure is ignored, so the item stays read on
        // this device. Local entries are never sent to the server.
        db.inbox().markRead(id)
        if (!local) {
            runCatching { api.markNotificationRead(id) }
        }
    }

    suspend fun markAllRead() {
        db.inbox().markAllRead()
        // Same order as markRead: local state changes even if the server call fails.
        runCatching { api.markAllNotificationsRead() }
    }

    /**
     * Expects an ISO-8601 instant. Null or malformed input yields null instead of throwing.
     */
    private fun String?.parseInstant(): Long? =
        runCatching { this?.let { Instant.parse(it).toEpochMilli() } }.getOrNull()

    companion object {
        private const val TAG = "ProfileRepository"
    }
}
