/*
 * Wraps the Ktor client with one suspend method per server endpoint. Each method builds its
 * request inside send, which lets coroutine cancellation through, turns any other thrown error
 * into ApiException with status 0 and code "network", and turns a non-2xx status into ApiException
 * carrying the server's error code, message and details. Only a 2xx response reaches the caller's
 * body(), bodyAsText() or bodyAsBytes() read, so a decode failure there is thrown as is, not as
 * ApiException. Object bodies go through the private json helper. Nullable query values go to
 * parameter(), which leaves them out when null.
 */
package ai.dalvetor.runwars.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.authProvider
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The game's HTTP API on the client that [createHttpClient] builds. Paths are relative to the
 * configured base URL. A non-2xx answer becomes an [ApiException] with the server's error body; a
 * transport failure an [ApiException] with status 0.
 */
class RunWarsApi(private val client: HttpClient) {

    // ----- auth -----

    suspend fun requestCode(email: String) {
        // The body is built inline as a one-key object; the response body is never read, so
        // success means any 2xx.
        send { client.post("auth/request-code") { json(buildJsonObject { put("email", email) }) } }
    }

    suspend fun verify(req: VerifyRequest): TokenResponse =
        send { client.post("auth/verify") { json(req) } }.body()

    suspend fun logout() {
        send { client.post("auth/logout") }
    }

    /** Drops the bearer tokens Ktor has cached, so the next request loads them from the session. */
    fun resetAuthCache() {
        // With no bearer provider installed, the ?. call makes this a no-op.
        client.authProvider<BearerAuthProvider>()?.clearToken()
    }

    // ----- activities -----

    suspend fun startActivity(req: StartRequest): StartResponse =
        send { client.post("activities") { json(req) } }.body()

    /** [body] is sent as given: its signature covers the points JSON inside it. */
    suspend fun uploadChunk(serverId: String, body: String): ChunkResponse =
        send {
            client.post("activities/$serverId/chunks") {
                // Set by hand because setBody with a plain String would otherwise be sent as
                // text/plain.
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }.body()

    suspend fun finishActivity(serverId: String, req: FinishRequest): FinishResponse =
        send { client.post("activities/$serverId/finish") { json(req) } }.body()

    suspend fun cancelActivity(serverId: String) {
        // There is no request body, and nothing is read back; a 2xx is the whole result.
        send { client.post("activities/$serverId/cancel") }
    }

    suspend fun activity(serverId: String): ActivityDto =
        send { client.get("activities/$serverId") }.body()

    /**
     * A null cursor leaves the query parameter out entirely.
     */
    suspend fun activities(cursor: String?): ActivitiesPage =
        send { client.get("activities") { parameter("cursor", cursor) } }.body()

    // ----- city -----

    suspend fun city(slug: String): CityDto = send { client.get("cities/$slug") }.body()

    /**
     * Decoded as a raw JsonObject with no DTO, so callers pick out the keys they need themselves.
     */
    suspend fun rules(): JsonObject = send { client.get("rules") }.body()

    /** GET of an absolute URL (e.g. the map style), as text. */
    suspend fun getText(url: String): String = send { client.get(url) }.bodyAsText()

    // ----- map -----

    suspend fun ownership(world: String, since: String?): OwnershipResponse =
        send {
            client.get("ownership") {
                parameter("world", world)
                // When since is null, as_of is omitted and only world is sent.
                parameter("as_of", since)
            }
        }.body()

    /**
     * The cell id goes in the path and the world as a query parameter.
     */
    suspend fun cell(h3: String, world: String): CellInfoDto =
        send { client.get("cells/$h3") { parameter("world", world) } }.body()

    /** Rows `[h3, count]`. */
    suspend fun heat(world: String): List<JsonArray> =
        send { client.get("heat") { parameter("world", world) } }.body()

    suspend fun report(req: ReportRequest) {
        send { client.post("reports") { json(req) } }
    }

    // ----- leaderboard -----

    suspend fun leaderboard(
        world: String,
        scope: String,
        districtId: String?,
        period: String,
        cursor: String?,
    ): LeaderboardResponse =
        send {
            client.get("leaderboard") {
                parameter("world", world)
                parameter("scope", scope)
                // district_id and cursor are dropped when null, while world, scope and period are
                // always sent.
                parameter("district_id", districtId)
                parameter("period", period)
                parameter("cursor", cursor)
            }
        }.body()

    suspend fun battle(world: String): BattleResponse =
        send { client.get("battle") { parameter("world", world) } }.body()

    // ----- share cards -----

    suspend fun createShareCard(req: ShareCardRequest): ShareCardDto =
        send { client.post("share-cards") { json(req) } }.body()

    suspend fun shareCard(cardId: String): ShareCardDto = send { client.get("share-cards/$cardId") }.body()

    /** GET of an absolute URL (e.g. a share card image), as bytes. */
    suspend fun getBytes(url: String): ByteArray = send { client.get(url) }.bodyAsBytes()

    // ----- profile -----

    suspend fun me(): UserDto = send { client.get("me") }.body()

    /**
     * PATCH answers with the updated user, decoded the same way as me().
     */
    suspend fun patchMe(req: PatchMeRequest): UserDto = send { client.patch("me") { json(req) } }.body()

    suspend fun consent(req: ConsentRequest) {
        send { client.post("me/consents") { json(req) } }
    }

    /**
     * Expects a top-level JSON array of zones.
     */
    suspend fun privateZones(): List<PrivateZoneDto> = send { client.get("me/private-zones") }.body()

    suspend fun addPrivateZone(zone: PrivateZoneDto): PrivateZoneDto =
        send { client.post("me/private-zones") { json(zone) } }.body()

    suspend fun deletePrivateZone(id: String) {
        send { client.delete("me/private-zones/$id") }
    }

    suspend fun pushToken(provider: String, token: String) {
        // Wraps the two values in PushTokenRequest so they go out as one JSON object.
        send { client.post("me/push-token") { json(PushTokenRequest(provider, token)) } }
    }

    suspend fun exportMe() {
        // Nothing is read from the response, and a 2xx is the only result.
        send { client.post("me/export") }
    }

    suspend fun deleteMe() {
        // This is a DELETE on the user resource itself, and it returns after any 2xx without
        // reading the body.
        send { client.delete("me") }
    }

    suspend fun missions(): MissionsResponse = send { client.get("me/missions") }.body()

    suspend fun achievements(): AchievementsResponse = send { client.get("me/achievements") }.body()

    /**
     * Pages the same way as activities: a null cursor sends no cursor parameter.
     */
    suspend fun feed(cursor: String?): FeedResponse =
        send { client.get("feed") { parameter("cursor", cursor) } }.body()

    // ----- inbox -----

    suspend fun notifications(cursor: String? = null): NotificationsResponse =
        send { client.get("notifications") { parameter("cursor", cursor) } }.body()

    suspend fun markNotificationRead(id: String) {
        // This call only tells the server and does not touch the local inbox table.
        send { client.post("notifications/$id/read") }
    }

    suspend fun markAllNotificationsRead() {
        send { client.post("notifications/read-all") }
    }

    // ----- plumbing -----

    private inline fun <reified T> HttpRequestBuilder.json(body: T) {
        // Being inline and reified, the helper passes the real type T on to setBody, so the
        // serializer sees VerifyRequest rather than Any.
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Runs the request; a transport failure becomes status 0, a non-2xx answer the server's error.
     */
    private suspend fun send(request: suspend () -> HttpResponse): HttpResponse {
        val resp = try {
            request()
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow a cancelled coroutine
            // would be reported as a network error.
            throw e
        } catch (e: ApiException) {
            // An ApiException raised while the request runs passes through unchanged instead of
            // being rewrapped with status 0.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's toString when it has no message, so the error always
            // carries some text.
            throw ApiException(0, "network", e.message ?: e.toString())
        }
        // isSuccess covers statuses 200 to 299.
        if (resp.status.isSuccess()) return resp
        // Reading or decoding the error body can fail, for example on an HTML page; runCatching
        // turns that failure, or a null error, into a default ApiErrorDto.
        val err = runCatching {
            ApiJson.json.decodeFromString(ApiErrorBody.serializer(), resp.bodyAsText()).error
        }.getOrNull() ?: ApiErrorDto()
        // An empty message falls back to the status description, so a 503 with an empty message
        // reads "Service Unavailable".
        throw ApiException(resp.status.value, err.code, err.message.ifEmpty { resp.status.description }, err.details)
    }
}
