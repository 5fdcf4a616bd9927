// Stand-in for the game's backend, which cannot be had here: a small HTTP server on 127.0.0.1 (JDK
// HttpServer) that answers the paths and JSON shapes of the app's RunWarsApi with the app's own DTOs,
// computing every answer from what the app sent (state in memory; a restart forgets it). Sign-in
// codes are "sent" by printing `code for <email>: <code>`. Test scope only, never in the app.
// Start it alone: see README ("Stand-ins").
package stubs.server

import ai.dalvetor.runwars.data.api.ApiErrorBody
import ai.dalvetor.runwars.data.api.ApiErrorDto
import ai.dalvetor.runwars.data.api.ApiJson
import ai.dalvetor.runwars.data.api.ChunkResponse
import ai.dalvetor.runwars.data.api.ConsentRequest
import ai.dalvetor.runwars.data.api.FinishRequest
import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.api.PrivateZoneDto
import ai.dalvetor.runwars.data.api.PushTokenRequest
import ai.dalvetor.runwars.data.api.RefreshRequest
import ai.dalvetor.runwars.data.api.ReportRequest
import ai.dalvetor.runwars.data.api.ShareCardRequest
import ai.dalvetor.runwars.data.api.StartRequest
import ai.dalvetor.runwars.data.api.VerifyRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class StandInServer(port: Int = 0) {
    /** The game's state; a new one forgets every user, run and cell. */
    @Volatile var game = Game(City.load())
    private var server: HttpServer = listen(port)

    val port: Int = server.address.port

    /** The API base URL, as the app's `ApiConfig.baseUrl` takes it. */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    private fun listen(port: Int) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** After [stop], listens again on the same port with the same game (the phone's network back). */
    fun listenAgain(): StandInServer = apply { server = listen(port).also { it.start() } }

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(game) { route(ex, body) }
        } catch (e: HttpError) {
            json(e.status, ApiErrorBody.serializer(), ApiErrorBody(ApiErrorDto(e.code, e.message ?: e.code, e.details)))
        } catch (e: Exception) {
            json(400, ApiErrorBody.serializer(), ApiErrorBody(ApiErrorDto("bad_request", e.message ?: e.toString())))
        }
        if (reply.status == 401) ex.responseHeaders.add("WWW-Authenticate", "Bearer")
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
    }

    private fun route(ex: HttpExchange, body: String): Reply {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod
        val q = query(ex.requestURI.rawQuery)
        val origin = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val g = game

        if (path.startsWith("/static/")) {
            val name = path.removePrefix("/static/")
            return when {
                name == "style.json" -> Reply(200, "application/json", g.city.styleJson.toByteArray())
                name.startsWith("cards/") && name.endsWith(".png") ->
                    g.cardPng(name.removePrefix("cards/").removeSuffix(".png"))?.let { Reply(200, "image/png", it) }
                        ?: throw HttpError(404, "not_found", "no such card")
                else -> throw HttpError(404, "not_found", "no such file")
            }
        }
        if (!path.startsWith("/v1/")) throw HttpError(404, "not_found", "unknown path")
        val p = path.removePrefix("/v1/").trimEnd('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val route = "$method ${p[0]}" + (if (p.size > 1) "/" + p.drop(1).joinToString("/") { if (it in FIXED) it else "*" } else "")

        // Calls without a user.
        when (route) {
            "POST auth/request-code" -> {
                g.requestCode(ApiJson.json.parseToJsonElement(body).jsonObject["email"]!!.jsonPrimitive.content)
                return ok()
            }
            "POST auth/verify" -> return json(200, g.verify(decode(body), ex.requestHeaders.getFirst("X-Device-Id")))
            "POST auth/refresh" -> return json(200, g.refresh(decode<RefreshRequest>(body).refreshToken))
        }
        val auth = ex.requestHeaders.getFirst("Authorization")
        val u = g.authenticate(auth)
        val world = q["world"] ?: "foot"
        return when (route) {
            "POST auth/logout" -> { g.logout(u, auth!!.removePrefix("Bearer ").trim()); ok() }

            "GET me" -> json(200, g.userDto(u))
            "PATCH me" -> json(200, g.patchMe(u, decode<PatchMeRequest>(body)))
            "DELETE me" -> { g.deleteMe(u); ok() }
            "POST me/consents" -> { g.consent(u, decode<ConsentRequest>(body)); ok() }
            "GET me/private-zones" -> json(200, ListSerializer(PrivateZoneDto.serializer()), u.zones)
            "POST me/private-zones" -> json(200, g.addZone(u, decode(body)))
            "DELETE me/private-zones/*" -> { g.deleteZone(u, p[2]); ok() }
            "POST me/push-token" -> decode<PushTokenRequest>(body).let { g.pushToken(u, it.provider, it.token); ok() }
            "POST me/export" -> { g.exportMe(u); ok(202) }
            "GET me/missions" -> json(200, g.missions(u))
            "GET me/achievements" -> json(200, g.achievements(u))
            "GET feed" -> json(200, g.feed(u, q["cursor"]))

            "GET cities/*" -> if (p[1] == g.city.slug) json(200, g.city.dto(origin)) else throw HttpError(404, "not_found", "no such city")
            "GET rules" -> json(200, JsonObject.serializer(), g.city.rulesJson)

            "POST activities" -> json(200, g.start(u, decode<StartRequest>(body)))
            "GET activities" -> json(200, g.activities(u, q["cursor"]))
            "GET activities/*" -> json(200, g.activity(u, p[1]))
            "POST activities/*/chunks" -> json(200, ChunkResponse(g.chunk(u, p[1], body)))
            "POST activities/*/finish" -> json(200, g.finish(u, p[1], decode<FinishRequest>(body)))
            "POST activities/*/cancel" -> { g.cancel(u, p[1]); ok() }

            "GET ownership" -> json(200, g.ownership(world, q["as_of"]))
            "GET cells/*" -> json(200, g.cell(p[1], world))
            "GET heat" -> json(200, ListSerializer(JsonArray.serializer()), g.heat(world))
            "POST reports" -> { g.reports += decode<ReportRequest>(body); ok() }

            "GET leaderboard" -> json(200, g.leaderboard(u, world, q["scope"] ?: "city", q["district_id"], q["period"] ?: "season", q["cursor"]))
            "GET battle" -> json(200, g.battle(world))

            "POST share-cards" -> json(200, g.createCard(u, decode<ShareCardRequest>(body)))
            "GET share-cards/*" -> json(200, g.card(u, p[1], origin))

            "GET notifications" -> json(200, g.notifications(u, q["cursor"]))
            "POST notifications/read-all" -> { g.markRead(u, null); ok() }
            "POST notifications/*/read" -> { g.markRead(u, p[1]); ok() }
            else -> throw HttpError(404, "not_found", "unknown call $route")
        }
    }

    private inline fun <reified T> decode(body: String): T = ApiJson.json.decodeFromString(serializer<T>(), body)

    private inline fun <reified T> json(status: Int, value: T): Reply = json(status, serializer<T>(), value)

    private fun <T> json(status: Int, s: KSerializer<T>, value: T) =
        Reply(status, "application/json", ApiJson.json.encodeToString(s, value).toByteArray())

    private fun ok(status: Int = 200) = Reply(status, "application/json", "{}".toByteArray())

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private companion object {
        /** Path segments that are names, not ids. */
        val FIXED = setOf("chunks", "finish", "cancel", "read", "read-all", "request-code", "verify", "refresh", "logout",
            "consents", "private-zones", "push-token", "export", "missions", "achievements")
    }
}

/** Starts the stand-in alone: `[port]` (default 8080, or -Drunwars.standin.port), until stopped. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("runwars.standin.port")?.toIntOrNull() ?: 8080
    val server = StandInServer(port).start()
    println("stand-in game server: ${server.baseUrl}  (sign-in codes are printed below as they are made)")
    Thread.currentThread().join()
}
