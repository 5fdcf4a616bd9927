// Stand-in game server (see StandInServer.kt): its state, kept in memory, and every answer computed
// from what the app sent. Runs are judged with the app's own rules code (CapturePreview on UberH3Index
// with the city's GameRules) and signatures checked over the app's own canonical payloads.
package stubs.server

import ai.dalvetor.runwars.data.api.AchievementDto
import ai.dalvetor.runwars.data.api.AchievementsResponse
import ai.dalvetor.runwars.data.api.ActivitiesPage
import ai.dalvetor.runwars.data.api.ActivityDto
import ai.dalvetor.runwars.data.api.ApiJson
import ai.dalvetor.runwars.data.api.BattleDistrict
import ai.dalvetor.runwars.data.api.BattleResponse
import ai.dalvetor.runwars.data.api.CapturesDto
import ai.dalvetor.runwars.data.api.CellEventDto
import ai.dalvetor.runwars.data.api.CellInfoDto
import ai.dalvetor.runwars.data.api.ConsentDto
import ai.dalvetor.runwars.data.api.ConsentRequest
import ai.dalvetor.runwars.data.api.DailyDto
import ai.dalvetor.runwars.data.api.DistrictRef
import ai.dalvetor.runwars.data.api.FeedItem
import ai.dalvetor.runwars.data.api.FeedResponse
import ai.dalvetor.runwars.data.api.FinishRequest
import ai.dalvetor.runwars.data.api.FinishResponse
import ai.dalvetor.runwars.data.api.LeaderboardEntry
import ai.dalvetor.runwars.data.api.LeaderboardResponse
import ai.dalvetor.runwars.data.api.LoopDto
import ai.dalvetor.runwars.data.api.MeRank
import ai.dalvetor.runwars.data.api.MissionDto
import ai.dalvetor.runwars.data.api.MissionsResponse
import ai.dalvetor.runwars.data.api.NotificationDto
import ai.dalvetor.runwars.data.api.NotificationsResponse
import ai.dalvetor.runwars.data.api.OwnerDto
import ai.dalvetor.runwars.data.api.OwnershipResponse
import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.api.PrivateZoneDto
import ai.dalvetor.runwars.data.api.ReasonDto
import ai.dalvetor.runwars.data.api.ReportRequest
import ai.dalvetor.runwars.data.api.ShareCardDto
import ai.dalvetor.runwars.data.api.ShareCardRequest
import ai.dalvetor.runwars.data.api.StartRequest
import ai.dalvetor.runwars.data.api.StartResponse
import ai.dalvetor.runwars.data.api.TokenResponse
import ai.dalvetor.runwars.data.api.UserDto
import ai.dalvetor.runwars.data.api.VerifyRequest
import ai.dalvetor.runwars.domain.capture.CapturePreview
import ai.dalvetor.runwars.domain.capture.UberH3Index
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.domain.signing.ChunkCanonical
import com.uber.h3core.H3Core
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import java.util.Base64
import java.util.UUID

/** An error answer: `{"error":{"code","message","details"}}` with [status]. */
class HttpError(val status: Int, val code: String, message: String, val details: JsonObject? = null) : Exception(message)

class Game(val city: City) {
    private val rules = city.rules
    private val h3 = UberH3Index(H3Core.newInstance())
    private val random = SecureRandom()
    private var seq = 0
    private fun nextId(prefix: String) = "$prefix-${++seq}"

    class User(val id: String, val email: String, val createdAt: Long) {
        var nickname: String? = null
        var homeDistrictId: String? = null
        var locale: String? = null
        var visibility = "all"
        var hideStartEndM = 500
        val consents = LinkedHashMap<String, ConsentDto>()
        val zones = ArrayList<PrivateZoneDto>()
        var pushToken: Pair<String, String>? = null
        val feed = ArrayList<FeedItem>()
        val inbox = ArrayList<NotificationDto>()
    }

    class Device(val id: String, val userId: String, var pubKey: String?, var chain: List<String>?)
    class Session(val userId: String, val deviceId: String, var access: String, var refresh: String, var accessValid: Boolean = true)

    class Activity(val id: String, val userId: String, val clientId: String, val world: String, val startedAt: String) {
        var status = "recording"
        var lastSeq = 0
        val points = ArrayList<TrackPoint>()
        var dto: ActivityDto? = null
        var finishedAtMs = 0L
    }

    class Cell(val world: String, val h3: String, var ownerId: String, var strength: Int, var capturedAt: Long, var version: Long)
    class CellEvent(val kind: String, val actorId: String, val at: Long, val strengthAfter: Int)
    class Card(val id: String, val activityId: String, val format: String) { var polls = 0 }

    private val codes = HashMap<String, String>()
    private val users = LinkedHashMap<String, User>()
    private val devices = HashMap<String, Device>()
    private val sessions = ArrayList<Session>()
    private val activities = LinkedHashMap<String, Activity>()
    private val cells = HashMap<Pair<String, String>, Cell>()
    private val cellEvents = HashMap<Pair<String, String>, MutableList<CellEvent>>()
    private val removed = ArrayList<Triple<String, String, Long>>()
    private var version = 0L
    private val cards = HashMap<String, Card>()
    val reports = ArrayList<ReportRequest>()

    // ----- auth -----

    /** The last code made for [email] (what a test reads instead of a mailbox). */
    fun codeFor(email: String): String? = codes[email.trim().lowercase()]

    fun requestCode(email: String): String {
        val clean = email.trim().lowercase()
        if (!clean.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$"))) throw HttpError(400, "invalid_email", "invalid email")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[clean] = code
        println("code for $clean: $code")
        return code
    }

    fun verify(req: VerifyRequest, headerDeviceId: String?): TokenResponse {
        val email = req.email.trim().lowercase()
        if (codes[email] == null || codes[email] != req.code.trim()) throw HttpError(400, "invalid_code", "invalid code")
        codes.remove(email)
        var user = users.values.firstOrNull { it.email == email }
        val isNew = user == null
        if (user == null) user = User(nextId("u"), email, System.currentTimeMillis()).also { users[it.id] = it }
        val device = devices[headerDeviceId]?.takeIf { it.userId == user.id }
            ?: Device(nextId("dev"), user.id, null, null).also { devices[it.id] = it }
        device.pubKey = req.device.pubKey
        device.chain = req.device.attestationChain
        val s = Session(user.id, device.id, token("at"), token("rt")).also { sessions += it }
        return TokenResponse(s.access, s.refresh, device.id, userDto(user), isNew)
    }

    fun refresh(refreshToken: String): TokenResponse {
        val s = sessions.firstOrNull { it.refresh == refreshToken } ?: throw HttpError(401, "invalid_refresh", "refresh token refused")
        s.access = token("at"); s.refresh = token("rt"); s.accessValid = true
        return TokenResponse(s.access, s.refresh)
    }

    fun logout(user: User, access: String) { sessions.removeAll { it.userId == user.id && it.access == access } }

    /** The user of a valid access token, else 401. */
    fun authenticate(authorization: String?): User {
        val access = authorization?.removePrefix("Bearer ")?.trim()
        val s = sessions.firstOrNull { it.access == access && it.accessValid }
        return s?.let { users[it.userId] } ?: throw HttpError(401, "unauthorized", "sign in again")
    }

    /** Test hook: every access token stops working; refresh tokens still do. */
    fun expireAccessTokens() { sessions.forEach { it.accessValid = false } }

    /** Test hook: every session is revoked, so a refresh is refused. */
    fun revokeSessions() { sessions.clear() }

    private fun token(prefix: String) = "$prefix-" + UUID.randomUUID().toString().replace("-", "")

    // ----- profile -----

    fun userDto(u: User): UserDto {
        val acts = valid(u)
        val unlocked = achievements(u).unlocked
        return UserDto(
            id = u.id, email = u.email, nickname = u.nickname,
            homeDistrict = u.homeDistrictId?.let { id -> city.districts.firstOrNull { it.id == id } }
                ?.let { DistrictRef(it.id, it.name, it.color, it.slug) },
            locale = u.locale, visibility = u.visibility, hideStartEndM = u.hideStartEndM,
            consents = u.consents.values.toList(), createdAt = iso(u.createdAt),
            statsCareer = buildJsonObject {
                put("points", acts.sumOf { it.dto!!.captures?.points ?: 0 })
                put("distance_m", acts.sumOf { it.dto!!.distanceM ?: 0.0 })
                put("activities", acts.size)
                put("captures", acts.sumOf { it.dto!!.captures?.total ?: 0 })
                put("explored_cells", cellEvents.count { (_, ev) -> ev.any { it.actorId == u.id } })
                put("best_season_points", seasonPoints(u, Long.MIN_VALUE))
            },
            titles = unlocked.map { buildJsonObject { put("code", it.code); put("name", it.title) } },
        )
    }

    fun patchMe(u: User, req: PatchMeRequest): UserDto {
        req.nickname?.let { nick ->
            if (!nick.matches(Regex("^[A-Za-z0-9_\\p{IsCyrillic}]{3,20}$"))) throw HttpError(400, "invalid_nickname", "3-20 letters, digits or _")
            if (users.values.any { it !== u && it.nickname.equals(nick, ignoreCase = true) }) throw HttpError(409, "nickname_taken", "nickname taken")
        }
        if (req.visibility != null && req.visibility !in setOf("all", "club", "friends", "me")) throw HttpError(400, "invalid_visibility", "unknown visibility")
        if (req.hideStartEndM != null && req.hideStartEndM !in 0..1000) throw HttpError(400, "invalid_hide_start_end", "0..1000 m")
        if (req.locale != null && req.locale !in setOf("ru", "en")) throw HttpError(400, "invalid_locale", "ru or en")
        if (req.homeDistrictId != null && city.districts.none { it.id == req.homeDistrictId }) throw HttpError(400, "invalid_district", "unknown district")
        req.nickname?.let { u.nickname = it }
        req.visibility?.let { u.visibility = it }
        req.hideStartEndM?.let { u.hideStartEndM = it }
        req.locale?.let { u.locale = it }
        req.homeDistrictId?.let { u.homeDistrictId = it }
        return userDto(u)
    }

    fun consent(u: User, req: ConsentRequest) {
        if (req.accepted) u.consents[req.kind] = ConsentDto(req.kind, req.docVersion, iso(System.currentTimeMillis()))
        else u.consents.remove(req.kind)
    }

    fun addZone(u: User, z: PrivateZoneDto): PrivateZoneDto {
        if (z.radiusM !in 100..1000) throw HttpError(400, "invalid_radius", "radius 100..1000 m")
        if (u.zones.size >= 5) throw HttpError(409, "zones_limit", "at most 5 private zones")
        return z.copy(id = nextId("z")).also { u.zones += it }
    }

    fun deleteZone(u: User, id: String) {
        if (!u.zones.removeAll { it.id == id }) throw HttpError(404, "not_found", "no such zone")
    }

    fun pushToken(u: User, provider: String, token: String) { u.pushToken = provider to token }

    fun exportMe(u: User) = notify(u, "export_ready", "Data export", "Your data export for ${u.email} is ready", null, null)

    /** Deletes the account: its cells go (as removals in the ownership deltas), its sessions end. */
    fun deleteMe(u: User) {
        cells.values.filter { it.ownerId == u.id }.forEach { c ->
            cells.remove(c.world to c.h3)
            removed += Triple(c.world, c.h3, ++version)
        }
        sessions.removeAll { it.userId == u.id }
        activities.values.removeAll { it.userId == u.id }
        users.remove(u.id)
    }

    // ----- activities -----

    fun start(u: User, req: StartRequest): StartResponse {
        val a = activities.values.firstOrNull { it.userId == u.id && it.clientId == req.clientActivityId }
            ?: Activity(nextId("act"), u.id, req.clientActivityId, World.fromWire(req.world).wire, req.startedAt)
                .also { activities[it.id] = it }
        return StartResponse(a.id, iso(System.currentTimeMillis()), 30, 50)
    }

    private fun own(u: User, id: String) = activities[id]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "not_found", "no such activity")

    /** A chunk `{"seq","points","signature"}`: stored only as the next seq and with a valid signature. */
    fun chunk(u: User, id: String, body: String): Int {
        val a = own(u, id)
        if (a.status != "recording") throw HttpError(409, "activity_closed", "activity is ${a.status}")
        val obj = parseObject(body)
        val seq = obj["seq"]!!.jsonPrimitive.int
        if (seq != a.lastSeq + 1) throw HttpError(409, "seq_conflict", "expected seq ${a.lastSeq + 1}", buildJsonObject { put("expected_seq", a.lastSeq + 1) })
        // The signature covers the points exactly as sent, so they are cut from the body's text.
        val raw = rawArray(body, "\"points\":")
        checkSignature(u, ChunkCanonical.chunkPayload(id, seq, raw), obj["signature"]!!.jsonPrimitive.content)
        obj["points"]!!.jsonArray.forEach { p ->
            val f = p.jsonArray
            a.points += TrackPoint(
                f[0].jsonPrimitive.long, f[1].jsonPrimitive.double, f[2].jsonPrimitive.double, f[3].jsonPrimitive.double,
                f[4].jsonPrimitive.double, f[5].jsonPrimitive.double, f[6].jsonPrimitive.double, f[7].jsonPrimitive.int != 0,
                f[8].jsonPrimitive.int,
            )
        }
        a.lastSeq = seq
        return seq
    }

    fun finish(u: User, id: String, req: FinishRequest): FinishResponse {
        val a = own(u, id)
        if (a.status != "recording") return FinishResponse(a.status)
        if (req.lastSeq != a.lastSeq) throw HttpError(409, "seq_conflict", "last seq is ${a.lastSeq}", buildJsonObject { put("expected_seq", a.lastSeq + 1) })
        checkSignature(u, ChunkCanonical.finishPayload(id, req.lastSeq, req.finishedAt), req.signature)
        judge(u, a, req)
        return FinishResponse("processing")
    }

    fun cancel(u: User, id: String) {
        val a = own(u, id)
        if (a.status == "recording") a.status = "cancelled"
    }

    fun activity(u: User, id: String): ActivityDto = own(u, id).let { it.dto ?: ActivityDto(it.id, it.world, it.status, it.startedAt) }

    fun activities(u: User, cursor: String?): ActivitiesPage {
        val all = activities.values.filter { it.userId == u.id }.reversed().map { it.dto ?: ActivityDto(it.id, it.world, it.status, it.startedAt) }
        val from = cursor?.toIntOrNull() ?: 0
        val page = all.drop(from).take(20)
        return ActivitiesPage(page, if (from + page.size < all.size) (from + page.size).toString() else null)
    }

    private fun checkSignature(u: User, payload: String, signature: String) {
        val ok = devices.values.filter { it.userId == u.id && it.pubKey != null }.any { d ->
            runCatching {
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(d.pubKey)))
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key); update(payload.toByteArray(Charsets.UTF_8)); verify(Base64.getDecoder().decode(signature))
                }
            }.getOrDefault(false)
        }
        if (!ok) throw HttpError(400, "bad_signature", "signature does not match the device key")
    }

    /** The run's result from its points: the app's capture rules, then the verdict and the captures. */
    private fun judge(u: User, a: Activity, req: FinishRequest) {
        val now = System.currentTimeMillis()
        val world = World.fromWire(a.world)
        val preview = CapturePreview(h3, rules).compute(a.points, world)
        val pts = preview.cleaned.points
        val reasons = ArrayList<ReasonDto>()
        if (a.points.any { it.mock }) reasons += ReasonDto("mock_location", "mock locations in the track")
        if (pts.any { !city.contains(it.lat, it.lon) }) reasons += ReasonDto("outside_city", "the run leaves the city")
        val rejected = reasons.isNotEmpty()
        val today = LocalDate.now(ZoneOffset.UTC)
        val capturesToday = valid(u).count { day(it.finishedAtMs) == today && (it.dto!!.captures?.total ?: 0) > 0 }
        val overLimit = capturesToday >= (rules.limits["activities_with_capture_per_day"] ?: 3.0)
        if (!rejected && overLimit) reasons += ReasonDto("daily_limit", "captures per day used up")
        val missionsBefore = if (rejected) emptyList() else missions(u).let { it.daily + it.weekly }.filter { it.status == "done" }.map { it.id }
        val captures = if (rejected || overLimit) CapturesDto() else capture(u, a.world, preview.trailCells, preview.loopCells, now)
        val durationS = if (a.points.size > 1) (a.points.last().tsMs - a.points.first().tsMs) / 1000 else 0L
        val movingS = preview.cleaned.segments.sumOf { s -> if (s.size > 1) (s.last().tsMs - s.first().tsMs) / 1000 else 0L }
        val distanceM = preview.cleaned.distanceM
        a.finishedAtMs = now
        a.status = if (rejected) "rejected" else "validated"
        a.dto = ActivityDto(
            id = a.id, world = a.world, status = a.status, startedAt = a.startedAt, finishedAt = req.finishedAt,
            distanceM = distanceM, durationS = durationS, movingS = movingS,
            avgSpeedKmh = if (movingS > 0) distanceM / movingS * 3.6 else 0.0,
            steps = req.clientStats.steps, trust = 100 - 40 * reasons.count { it.code != "daily_limit" },
            verdict = a.status, reasons = reasons, captures = captures,
            loops = preview.loops.loops.map { l ->
                LoopDto(polygon(listOf(l.ring) + l.holes), l.areaM2, l.valid, l.rejectReason)
            },
            trackGeojson = buildJsonObject {
                put("type", "LineString")
                put("coordinates", buildJsonArray { pts.forEach { p -> add(buildJsonArray { add(p.lon); add(p.lat) }) } })
            },
            shareToken = token("sh").take(16), seasonId = season().first,
        )
        if (captures.total > 0) feed(u, "cells_gained", "You took ${captures.total} cells", captures.total)
        missions(u).let { it.daily + it.weekly }.filter { it.status == "done" && it.id !in missionsBefore }.forEach { m ->
            feed(u, "mission_done", "Mission done: ${m.title}", m.rewardPoints)
            notify(u, "mission_done", "Mission done", m.title, "runwars://activity/${a.id}", null)
        }
    }

    /** Applies a valid run's cells: from nobody, stolen from another player, or reinforced. */
    private fun capture(u: User, world: String, trail: Set<String>, loop: Set<String>, now: Long): CapturesDto {
        var nTrail = 0; var nLoop = 0; var stolen = 0; var reinforced = 0; var points = 0.0
        val rows = ArrayList<JsonArray>()
        val lost = LinkedHashMap<String, MutableList<String>>()
        for ((cellId, kind) in trail.map { it to "trail" } + loop.map { it to "loop" }) {
            val gain = if (kind == "loop") rules.loopStrength else rules.trailStrength
            val centre = h3.cellToLatLng(cellId)
            val mult = city.arenaAt(centre.lat, centre.lon)?.multiplier ?: 1.0
            val c = cells[world to cellId]
            val event: String
            when {
                c == null -> {
                    cells[world to cellId] = Cell(world, cellId, u.id, gain, now, ++version)
                    if (kind == "loop") nLoop++ else nTrail++
                    points += (rules.points["capture_neutral"] ?: 10.0) * mult
                    event = "capture_neutral"
                }
                c.ownerId == u.id -> {
                    c.strength = minOf(rules.maxStrength, c.strength + gain); c.version = ++version
                    reinforced++
                    points += rules.points["reinforce"] ?: 3.0
                    event = "reinforce"
                }
                else -> {
                    lost.getOrPut(c.ownerId) { ArrayList() } += cellId
                    c.ownerId = u.id; c.strength = gain; c.capturedAt = now; c.version = ++version
                    stolen++
                    points += (rules.points["capture_steal"] ?: 15.0) * mult
                    event = "capture_steal"
                }
            }
            cellEvents.getOrPut(world to cellId) { ArrayList() } += CellEvent(event, u.id, now, cells[world to cellId]!!.strength)
            rows += buildJsonArray { add(cellId); add(if (event == "capture_neutral") kind else event) }
        }
        for ((victimId, taken) in lost) {
            val victim = users[victimId] ?: continue
            val by = u.nickname ?: "Another player"
            feed(victim, "cells_lost", "$by took ${taken.size} of your cells", taken.size)
            notify(victim, "cells_lost", "Cells lost", "$by took ${taken.size} of your cells",
                "runwars://map?h3=${taken.first()}", buildJsonObject { put("h3", taken.first()); put("count", taken.size); put("by", u.id) })
        }
        return CapturesDto(nTrail, nLoop, stolen, reinforced, points.toInt(), rows)
    }

    // ----- map -----

    fun ownership(world: String, asOf: String?): OwnershipResponse {
        val since = asOf?.toLongOrNull()
        val mine = cells.values.filter { it.world == world && (since == null || it.version > since) }
        val gone = if (since == null) emptyList() else removed.filter { it.first == world && it.third > since && (world to it.second) !in cells }.map { it.second }.distinct()
        val rows = mine.map { c ->
            buildJsonArray { add(c.h3); add(c.ownerId); add(users[c.ownerId]?.homeDistrictId); add(c.strength); add(c.capturedAt) }
        }
        return OwnershipResponse(version.toString(), since == null, rows, gone)
    }

    fun cell(h3Id: String, world: String): CellInfoDto {
        if (!h3.isValidCell(h3Id)) throw HttpError(400, "invalid_cell", "not an H3 cell")
        val centre = h3.cellToLatLng(h3Id)
        val c = cells[world to h3Id]
        return CellInfoDto(
            h3 = h3Id,
            district = city.districtAt(centre.lat, centre.lon)?.let { d -> buildJsonObject { put("id", d.id); put("name", d.name); put("color", d.color) } },
            arena = city.arenaAt(centre.lat, centre.lon)?.let { ar -> buildJsonObject { put("id", ar.id); put("name", ar.name); put("multiplier", ar.multiplier) } },
            owner = c?.let { owner(it.ownerId) }, strength = c?.strength, capturedAt = c?.let { iso(it.capturedAt) },
            events = cellEvents[world to h3Id].orEmpty().reversed().map { CellEventDto(it.kind, owner(it.actorId), iso(it.at), it.strengthAfter) },
        )
    }

    /** Rows `[h3, players]`: how many players have taken or held each cell. */
    fun heat(world: String): List<JsonArray> = cellEvents.filterKeys { it.first == world }.map { (k, ev) ->
        buildJsonArray { add(k.second); add(ev.map { it.actorId }.distinct().size) }
    }

    private fun owner(id: String) = OwnerDto(id, users[id]?.nickname, null, users[id]?.homeDistrictId)

    // ----- leaderboard and battle -----

    fun leaderboard(me: User, world: String, scope: String, districtId: String?, period: String, cursor: String?): LeaderboardResponse {
        if (scope == "district" && districtId == null) throw HttpError(400, "district_required", "district_id is needed")
        val since = if (period == "season") season().second else Long.MIN_VALUE
        val rows = users.values.filter { scope != "district" || it.homeDistrictId == districtId }.map { u ->
            val acts = valid(u, world).filter { it.finishedAtMs >= since }
            Triple(u, acts.sumOf { it.dto!!.captures?.points ?: 0 }, acts.sumOf { it.dto!!.captures?.total ?: 0 })
        }.filter { it.second > 0 || held(it.first, world) > 0 }
            .sortedWith(compareByDescending<Triple<User, Int, Int>> { it.second }.thenByDescending { held(it.first, world) })
        val entries = rows.mapIndexed { i, (u, pts, caps) -> LeaderboardEntry(i + 1, owner(u.id), pts, held(u, world), caps) }
        val from = cursor?.toIntOrNull() ?: 0
        val page = entries.drop(from).take(50)
        val mine = entries.firstOrNull { it.user.id == me.id }
        return LeaderboardResponse(page, MeRank(mine?.rank, mine?.points ?: 0, held(me, world)),
            if (from + page.size < entries.size) (from + page.size).toString() else null)
    }

    fun battle(world: String): BattleResponse {
        val since = season().second
        val rows = city.districts.map { d ->
            val members = users.values.filter { it.homeDistrictId == d.id }
            BattleDistrict(d.id, d.name, d.color,
                cellsHeld = cells.values.count { it.world == world && users[it.ownerId]?.homeDistrictId == d.id },
                points = members.sumOf { seasonPoints(it, since, world) }, players = members.size)
        }.sortedWith(compareByDescending<BattleDistrict> { it.cellsHeld }.thenByDescending { it.points })
            .mapIndexed { i, d -> d.copy(rank = i + 1) }
        val today = LocalDate.now(ZoneOffset.UTC)
        val daily = (6 downTo 0).map { back ->
            val day = today.minusDays(back.toLong())
            DailyDto(day.toString(), city.districts.associate { d ->
                d.id to users.values.filter { it.homeDistrictId == d.id }
                    .sumOf { u -> valid(u, world).filter { day(it.finishedAtMs) == day }.sumOf { it.dto!!.captures?.total ?: 0 } }
            })
        }
        val (id, start, end) = season()
        return BattleResponse(buildJsonObject {
            put("id", id); put("number", LocalDate.ofEpochDay(start / 86_400_000).monthValue)
            put("name", id.removePrefix("s-")); put("ends_at", iso(end))
        }, rows, daily)
    }

    private fun held(u: User, world: String) = cells.values.count { it.world == world && it.ownerId == u.id }

    private fun seasonPoints(u: User, since: Long, world: String? = null) =
        valid(u, world).filter { it.finishedAtMs >= since }.sumOf { it.dto!!.captures?.points ?: 0 }

    /** The season is the calendar month (UTC): its id, start and end. */
    private fun season(): Triple<String, Long, Long> {
        val first = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        return Triple("s-" + first.toString().take(7), first.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            first.plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
    }

    // ----- missions, achievements, feed, inbox -----

    fun missions(u: User): MissionsResponse {
        val today = LocalDate.now(ZoneOffset.UTC)
        val week = today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        val acts = valid(u)
        fun mission(id: String, title: String, target: Double, reward: Int, inPeriod: (LocalDate) -> Boolean): MissionDto {
            val progress = acts.filter { inPeriod(day(it.finishedAtMs)) }.sumOf { it.dto!!.distanceM ?: 0.0 }
            return MissionDto(id, "distance", title, target, progress, reward, if (progress >= target) "done" else "active")
        }
        val days = acts.map { day(it.finishedAtMs) }.toSet()
        var streak = 0
        var d = if (today in days) today else today.minusDays(1)
        while (d in days) { streak++; d = d.minusDays(1) }
        return MissionsResponse(
            daily = listOf(mission("daily-distance-$today", "Run 3 km today", 3_000.0, 20) { it == today }),
            weekly = listOf(mission("weekly-distance-${today.year}-W$week", "Run 20 km this week", 20_000.0, 100) {
                it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == week && it.get(IsoFields.WEEK_BASED_YEAR) == today.get(IsoFields.WEEK_BASED_YEAR)
            }),
            streakDays = streak,
        )
    }

    fun achievements(u: User): AchievementsResponse {
        val acts = valid(u)
        var km = 0.0
        fun first(test: (Activity) -> Boolean) = acts.firstOrNull(test)?.let { iso(it.finishedAtMs) }
        val all = listOf(
            AchievementDto("first_run", "First run", first { true }, "Finish a valid run"),
            AchievementDto("first_loop", "Loop closer", first { it.dto!!.loops.any { l -> l.valid } }, "Close a loop"),
            AchievementDto("first_steal", "Raider", first { (it.dto!!.captures?.stolen ?: 0) > 0 }, "Take a cell from another player"),
            AchievementDto("ten_km", "10 km", first { km += it.dto!!.distanceM ?: 0.0; km >= 10_000.0 }, "Run 10 km in total"),
        )
        return AchievementsResponse(all.filter { it.unlockedAt != null }, all.filter { it.unlockedAt == null })
    }

    fun feed(u: User, cursor: String?): FeedResponse {
        val from = cursor?.toIntOrNull() ?: 0
        val page = u.feed.asReversed().drop(from).take(20)
        return FeedResponse(page, if (from + page.size < u.feed.size) (from + page.size).toString() else null)
    }

    fun notifications(u: User, cursor: String?): NotificationsResponse {
        val from = cursor?.toIntOrNull() ?: 0
        val page = u.inbox.asReversed().drop(from).take(50)
        return NotificationsResponse(page, if (from + page.size < u.inbox.size) (from + page.size).toString() else null)
    }

    fun markRead(u: User, id: String?) {
        val now = iso(System.currentTimeMillis())
        u.inbox.replaceAll { n -> if ((id == null || n.id == id) && n.readAt == null) n.copy(readAt = now) else n }
    }

    private fun feed(u: User, kind: String, text: String, count: Int) {
        u.feed += FeedItem(nextId("f"), kind, buildJsonObject { put("text", text); put("count", count) }, iso(System.currentTimeMillis()))
    }

    private fun notify(u: User, kind: String, title: String, body: String, deeplink: String?, payload: JsonObject?) {
        u.inbox += NotificationDto(nextId("n"), kind, title, body, deeplink, payload, iso(System.currentTimeMillis()))
    }

    // ----- share cards -----

    fun createCard(u: User, req: ShareCardRequest): ShareCardDto {
        val a = own(u, req.activityId ?: throw HttpError(400, "activity_required", "activity_id is needed"))
        return Card(nextId("card"), a.id, req.format).also { cards[it.id] = it }.let { ShareCardDto(it.id, "queued") }
    }

    /** Ready from the first poll on, with the URL of its PNG. */
    fun card(u: User, id: String, origin: String): ShareCardDto {
        val c = cards[id]?.takeIf { activities[it.activityId]?.userId == u.id } ?: throw HttpError(404, "not_found", "no such card")
        c.polls++
        return ShareCardDto(c.id, "ready", "$origin/static/cards/${c.id}.png")
    }

    fun cardPng(id: String): ByteArray? {
        val c = cards[id] ?: return null
        val a = activities[c.activityId] ?: return null
        return ShareCardPainter.paint(c.format, a.dto, users[a.userId]?.nickname)
    }

    // ----- helpers -----

    private fun valid(u: User, world: String? = null) =
        activities.values.filter { it.userId == u.id && it.status == "validated" && (world == null || it.world == world) }

    private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun polygon(rings: List<List<GeoPoint>>) = buildJsonObject {
        put("type", "Polygon")
        put("coordinates", buildJsonArray {
            rings.forEach { r -> add(buildJsonArray { r.forEach { p -> add(buildJsonArray { add(p.lon); add(p.lat) }) } }) }
        })
    }

    /** The text of the JSON array that follows [key] in [body], as sent. */
    private fun rawArray(body: String, key: String): String {
        val start = body.indexOf(key).takeIf { it >= 0 }?.let { body.indexOf('[', it) } ?: throw HttpError(400, "bad_request", "no points")
        var depth = 0
        for (i in start until body.length) {
            if (body[i] == '[') depth++
            if (body[i] == ']' && --depth == 0) return body.substring(start, i + 1)
        }
        throw HttpError(400, "bad_request", "points not closed")
    }

    private fun parseObject(text: String): JsonObject =
        runCatching { ApiJson.json.parseToJsonElement(text).jsonObject }.getOrElse { throw HttpError(400, "bad_request", "not JSON") }
}
