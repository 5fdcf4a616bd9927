package ai.dalvetor.runwars.data.api

import ai.dalvetor.runwars.data.DeviceInfoProvider
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.data.store.Tokens
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.TimeUnit

/**
 * Builds the [HttpClient] for the API.
 *
 * Features:
 *  - kotlinx.serialization JSON content negotiation
 *  - Bearer auth: attaches `Authorization: Bearer <access>`, and refreshes tokens
 *    via `POST auth/refresh`, saving the new tokens in storage.
 *  - Per-request headers: `X-Device-Id`
 *  - Default `X-App-Version` and `Accept-Language` headers from the device
 *  - Optional logging (debug builds)
 *
 * Errors: responses are NOT auto-mapped to exceptions (`expectSuccess = false`).
 *
 * Timeouts: request 45s, read 30s, write 30s, connect 15s.
 *
 * @param onSessionExpired fired after the refresh call is rejected with 401/403 and the
 *        session has been cleared.
 */
fun createHttpClient(
    config: ApiConfig,
    device: DeviceInfoProvider,
    session: SessionStore,
    onSessionExpired: () -> Unit,
): HttpClient = HttpClient(OkHttp) {
    // Non-2xx responses come back as normal responses, so every caller must check the status
    // itself, and refreshTokens can branch on the refresh call's 401 or 403.
    expectSuccess = false

    // Only the host is compared, so another scheme or port on the same host also gets the token up
    // front.
    val apiHost = Url(config.baseUrl).host

    engine {
        config {
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            // Retry transport failures (stale pooled connections, brief DNS hiccups).
            retryOnConnectionFailure(true)
        }
    }

    install(ContentNegotiation) { json(ApiJson.json) }

    install(HttpTimeout) {
        // This 45s limit covers the whole call, including connect and body transfer.
        requestTimeoutMillis = 45_000
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 30_000
    }

    if (config.debug) {
        install(Logging) {
            level = LogLevel.INFO
            logger = object : Logger {
                override fun log(message: String) {
                    Log.d("RunWarsApi", message)
                }
            }
        }
    }

    install(Auth) {
        bearer {
            loadTokens {
                // With no stored tokens this is null, and requests go out without Authorization.
                session.tokens()?.let { BearerTokens(it.access, it.refresh) }
            }
            refreshTokens {
                // Prefer tokens from the just-failed call; fall back to current storage.
                val refresh = oldTokens?.refreshToken ?: session.tokens()?.refresh
                // Returning null leaves the original 401 as the caller's result, with no retry and
                // no session change.
                if (refresh.isNullOrBlank()) return@refreshTokens null
                // Marked as the refresh request so the Auth plugin leaves it alone.
                val resp = client.post("auth/refresh") {
                    markAsRefreshTokenRequest()
                    contentType(ContentType.Application.Json)
                    setBody(RefreshRequest(refresh))
                }
                when {
                    resp.status.isSuccess() -> {
                        val tr: TokenResponse = resp.body()
                        // The pair is saved before it is returned, so a later loadTokens reads the
                        // rotated refresh token, not the used one.
                        session.saveTokens(Tokens(tr.accessToken, tr.refreshToken))
                        BearerTokens(tr.accessToken, tr.refreshToken)
                    }
                    // Refresh token rejected: wipe the session and signal.
                    resp.status == HttpStatusCode.Unauthorized ||
                        resp.status == HttpStatusCode.Forbidden -> {
                        // The session is cleared before the callback, so the callback already sees
                        // an empty store.
                        session.clearSession()
                        onSessionExpired()
                        null
                    }
                    else ->
                        // Other errors keep the session instead of forcing logout.
                        null
                }
            }
            // Send tokens without waiting for a 401 only to the API host.
            sendWithoutRequest { request -> request.url.host == apiHost }
        }
    }

    install(createClientPlugin("RunWarsHeaders") {
        onRequest { request, _ ->
            // X-Device-Id on every request.
            request.headers.append("X-Device-Id", device.deviceId())
        }
    })

    defaultRequest {
        // Relative request paths resolve against this base. Forcing a trailing slash keeps
        // the base's last path segment when resolving relative paths.
        url(config.baseUrl.trimEnd('/') + "/")
        header("X-App-Version", device.appVersion)
        // Accept-Language on all requests.
        header(HttpHeaders.AcceptLanguage, device.acceptLanguage())
        // Every request defaults to a JSON Content-Type unless the request sets its own.
        contentType(ContentType.Application.Json)
    }
}
