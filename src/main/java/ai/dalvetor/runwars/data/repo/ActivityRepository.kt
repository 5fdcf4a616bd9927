/*
 * Keeps a recorded run in the local Room database and syncs it to the server as signed, numbered
 * chunks. createLocal writes a recording row and appendPoint stores GPS samples. ensureStarted
 * obtains the server id and chunk limits, packPending groups pending points into signed chunk rows
 * and advances lastSeq, and uploadPending sends those rows in order. prepareFinish then tryFinish
 * move a run from finishing to processing (or cancelled), and fetchRemote later moves processing
 * to done. Packing and uploading each hold their own mutex, while flushAll drives every unfinished
 * row through the same steps.
 */
package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.ChunkSigner
import ai.dalvetor.runwars.data.api.ActivitiesPage
import ai.dalvetor.runwars.data.api.ActivityDto
import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.data.api.ApiJson
import ai.dalvetor.runwars.data.api.ClientStats
import ai.dalvetor.runwars.data.api.FinishRequest
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.api.StartRequest
import ai.dalvetor.runwars.data.db.ActivityEntity
import ai.dalvetor.runwars.data.db.ChunkEntity
import ai.dalvetor.runwars.data.db.PointEntity
import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.model.TrackPoint
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.domain.signing.ChunkCanonical
import ai.dalvetor.runwars.domain.signing.ChunkSeq
import android.util.Log
import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.time.Instant
import java.util.UUID

/**
 * Activities: local Room state plus the server's chunked tracking API.
 */
class ActivityRepository(
    private val api: RunWarsApi,
    private val db: RunWarsDatabase,
    private val session: SessionStore,
    private val signer: ChunkSigner,
) {
    /**
     * The same Json instance encodes summaryJson in fetchRemote and decodes it in cachedSummary.
     */
    private val json = ApiJson.json
    // Serializes uploadPending runs.
    private val uploadMutex = Mutex()
    // Serializes packPending runs, so two callers never number chunks from the same last seq.
    private val packMutex = Mutex()

    // --- observation ---
    fun observeActive(): Flow<ActivityEntity?> = db.activities().observeActiveRecording()
    suspend fun active(): ActivityEntity? = db.activities().activeRecording()
    fun observe(id: String): Flow<ActivityEntity?> = db.activities().observe(id)
    suspend fun byId(id: String): ActivityEntity? = db.activities().byId(id)
    suspend fun byServerId(serverId: String): ActivityEntity? = db.activities().byServerId(serverId)
    fun observeHistory(): Flow<List<ActivityEntity>> = db.activities().observeHistory()

    fun observePoints(activityId: String): Flow<List<PointEntity>> = db.points().observeAll(activityId)
    /**
     * Rows are mapped through toTrackPoint, so the result carries only the sample fields, not the
     * row id, activity id or seq.
     */
    suspend fun points(activityId: String): List<TrackPoint> = db.points().all(activityId).map { it.toTrackPoint() }

    fun observePendingChunks(): Flow<Int> = db.chunks().observePendingCount()
    suspend fun pendingChunks(): Int = db.chunks().pendingCount()

    // --- creation & recording ---

    /** Create the local activity row (status recording). The API call is deferred to [ensureStarted]. */
    suspend fun createLocal(world: World): ActivityEntity {
        // This start time is captured once and later sent by ensureStarted as an ISO instant.
        val now = System.currentTimeMillis()
        val entity = ActivityEntity(
            id = UUID.randomUUID().toString(),
            world = world.wire,
            status = STATUS_RECORDING,
            startedAt = now,
        )
        // The random UUID is both the local key and the clientActivityId sent in the start
        // request.
        db.activities().upsert(entity)
        // The session's world is switched to the world of the new run.
        session.setWorld(world.wire)
        return entity
    }

    /** Ensure the server has started this activity; caches the server id on first call. */
    suspend fun ensureStarted(activityId: String): ActivityEntity {
        // A missing row throws IllegalStateException; flushAll catches it as a general Exception
        // and records the error.
        val entity = db.activities().byId(activityId) ?: error("activity $activityId missing")
        // Once a server id is stored, no further start request is made for this row.
        if (entity.serverId != null) return entity
        val resp = api.startActivity(
            StartRequest(world = entity.world, clientActivityId = entity.id, startedAt = iso(entity.startedAt)),
        )
        // Server limits are clamped locally. For example, maxChunkPoints 1000 becomes 500, 3
        // becomes 10, and chunkIntervalS 2 becomes 5. The row is read again, so what another caller
        // stored during the request (chunks packed, a finish) is kept.
        val updated = (db.activities().byId(activityId) ?: entity).copy(
            serverId = resp.activityId,
            chunkIntervalS = resp.chunkIntervalS.coerceAtLeast(5),
            maxChunkPoints = resp.maxChunkPoints.coerceIn(10, 500),
            lastError = null,
            updatedAt = System.currentTimeMillis(),
        )
        db.activities().update(updated)
        return updated
    }

    /** Append a raw GPS sample. */
    suspend fun appendPoint(activityId: String, p: TrackPoint) {
        // Each sample field is copied as is; packPending later reads these rows back through
        // toTrackPoint.
        db.points().insert(
            PointEntity(
                activityId = activityId,
                tsMs = p.tsMs, lat = p.lat, lon = p.lon,
                accuracyM = p.accuracyM, altitudeM = p.altitudeM, speedMps = p.speedMps,
                bearing = p.bearing, mock = p.mock, stepsCum = p.stepsCum,
            ),
        )
    }

    /**
     * Overwrites the row's stats with values computed by the caller; does nothing if the row no
     * longer exists.
     */
    suspend fun updateStats(activityId: String, distanceM: Double, durationS: Long, steps: Int, stepsBase: Int, pointCount: Int, lastMovementAt: Long) {
        val entity = db.activities().byId(activityId) ?: return
        db.activities().update(
            entity.copy(
                distanceM = distanceM, durationS = durationS, steps = steps, stepsBase = stepsBase,
                pointCount = pointCount,
                lastMovementAt = lastMovementAt,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    // --- chunking ---

    /** Pack pending points into signed chunks (partial chunks only when [force]). Returns number of chunks created. */
    suspend fun packPending(activityId: String, force: Boolean): Int = packMutex.withLock {
        // Only this snapshot's serverId and maxChunkPoints are used for every pass of the loop.
        val initial = db.activities().byId(activityId) ?: return 0
        // A chunk's signed payload needs the server id, so nothing is packed until ensureStarted
        // has run.
        if (initial.serverId == null) return 0
        // Numbering continues from the last committed seq, and each new chunk gets ChunkSeq.next
        // of the previous one.
        var seq = initial.lastSeq
        var created = 0
        var iterations = 0
        // At most 1000 chunks are created per call.
        while (iterations++ < 1000) {
            val pending = db.points().pending(activityId, initial.maxChunkPoints)
            // With maxChunkPoints 500 and 1230 pending points, a non-forced call makes two
            // 500-point chunks and leaves 230 waiting, while force also packs the 230 as a third
            // chunk.
            if (pending.isEmpty() || (!force && pending.size < initial.maxChunkPoints)) break
            seq = ChunkSeq.next(seq)
            val pts = pending.map { it.toTrackPoint() }
            val ptsJson = ChunkCanonical.pointsJson(pts)
            // The same ptsJson string is both signed and embedded in the body, so the signed
            // points match the uploaded ones exactly.
            val sig = signer.sign(ChunkCanonical.chunkPayload(initial.serverId, seq, ptsJson))
            // The body is stored verbatim and uploadPending sends it unchanged.
            val body = """{"seq":$seq,"points":$ptsJson,"signature":"$sig"}"""
            // Atomic: chunk row + point seq assignment + activity.lastSeq commit together.
            val now = System.currentTimeMillis()
            // If any write fails, none of the chunk row, the point seq assignment or lastSeq is
            // kept, so a later pass rebuilds that seq from the same points.
            db.withTransaction {
                db.chunks().upsert(
                    ChunkEntity(
                        activityId = activityId, seq = seq, body = body,
                        status = STATUS_PENDING,
                        createdAt = now,
                    ),
                )
                db.points().assignSeq(pending.map { it.rowId }, seq)
                // The row is read again inside the transaction so that only lastSeq and updatedAt
                // change and other fields written meanwhile are kept.
                val cur = db.activities().byId(activityId) ?: return@withTransaction
                db.activities().update(cur.copy(lastSeq = seq, updatedAt = now))
            }
            created++
        }
        return created
    }

    /**
     * Send pending chunks (with seq-alignment) one at a time in order and ack confirmed
     * ones. Returns true only when nothing pending remains.
     */
    suspend fun uploadPending(activityId: String): Boolean = uploadMutex.withLock {
        // ensureStarted may itself call the server, and it runs while uploadMutex is held.
        val started = ensureStarted(activityId)
        val serverId = started.serverId ?: return false
        var pending = db.chunks().pending(activityId)
        var guard = 0
        var permanentFailure: ApiException? = null
        var permanentFailSeq = 0
        // At most 300 send attempts are made per call; if chunks remain after that, the result is
        // false.
        while (pending.isNotEmpty() && guard++ < 300) {
            val next = pending.first()
            try {
                api.uploadChunk(serverId, next.body)
                // After a success the list is read again, so the next chunk becomes first.
                db.chunks().markSent(activityId, next.seq)
            } catch (e: ApiException) {
                val expected = e.expectedSeq
                // Only a conflict that carries an expected seq is passed to ChunkSeq.onConflict;
                // every other error falls through to the failure branch.
                val action = if (e.isConflict && expected != null) ChunkSeq.onConflict(next.seq, expected) else null
                when {
                    // Accepted but unacked: treat as sent.
                    action is ChunkSeq.ConflictAction.AlreadyAccepted -> db.chunks().markSent(activityId, next.seq)
                    // Out of sync: drop our body so the seq recomputes, then retry from a fresh list.
                    // Only if the row still exists; otherwise the chunk is marked failed.
                    action is ChunkSeq.ConflictAction.ResendFrom ->
                        if (db.chunks().bySeq(activityId, action.seq) != null) {
                            // After the reset, the loop reads the pending list again and carries
                            // on from it.
                            db.chunks().resetFrom(activityId, action.seq)
                        } else {
                            db.chunks().markFailed(activityId, next.seq, e.message)
                            // The error and seq are kept for logging after the loop, and sending
                            // stops here.
                            permanentFailure = e; permanentFailSeq = next.seq
                            break
                        }
                    else -> {
                        db.chunks().markFailed(activityId, next.seq, e.message)
                        permanentFailure = e; permanentFailSeq = next.seq
                        break
                    }
                }
                // Every handled conflict re-reads the list before the next attempt.
                pending = db.chunks().pending(activityId)
                continue
            }
            pending = db.chunks().pending(activityId)
        }
        permanentFailure?.let { err ->
            Log.w(TAG, "chunk $permanentFailSeq failed: ${err.status} ${err.code} ${err.message}")
            // A permanent error reaches the caller, where flushAll marks a finishing run failed;
            // other errors just return false, so a later flush retries.
            if (err.isPermanent) throw err // surfaced by caller
            return false
        }
        // True only when the last read of the list is empty, which also covers the case of nothing
        // to send.
        return pending.isEmpty()
    }

    // --- finish & lifecycle ---

    /**
     * Persist the finishing intent (`status=finishing`, finish time captured once).
     * Idempotent: for an already-`finishing` row it keeps the existing `finishedAt`.
     */
    suspend fun prepareFinish(activityId: String, finishedAtMs: Long = System.currentTimeMillis()): ActivityEntity? {
        val entity = db.activities().byId(activityId) ?: return null
        // Processing, done, cancelled and failed rows are returned unchanged.
        if (entity.status != STATUS_RECORDING && entity.status != STATUS_FINISHING) return entity
        // An existing finish time wins: a first call at 1000 ms stores 1000, and a later call
        // passing 2000 keeps 1000 and its ISO string.
        val ms = entity.finishedAt ?: finishedAtMs
        val finishing = entity.copy(
            status = STATUS_FINISHING,
            finishedAt = ms,
            finishedAtIso = entity.finishedAtIso ?: iso(ms),
            updatedAt = System.currentTimeMillis(),
        )
        db.activities().update(finishing)
        return finishing
    }

    /**
     * Flush everything and send the finish request. Returns true once the server has
     * accepted the finish (activity now `processing`). Safe to call repeatedly.
     */
    suspend fun tryFinish(activityId: String): Boolean {
        var a = db.activities().byId(activityId) ?: return false
        // Already accepted runs report true, so repeated calls stay harmless.
        if (a.status == STATUS_PROCESSING || a.status == STATUS_DONE) return true
        // A recording run is not finished here until prepareFinish has set finishing.
        if (a.status != STATUS_FINISHING) return false

        a = ensureStarted(activityId)
        // Force packs the trailing partial chunk so every point is sent before finishing.
        packPending(activityId, force = true)
        if (!uploadPending(activityId)) {
            // chunks failed — finishing stays; will retry later
            return false
        }
        // The row is read again to pick up the lastSeq written by packing.
        a = db.activities().byId(activityId) ?: return false
        val serverId = a.serverId ?: return false

        // With no chunks packed, the server cancel is tried and its failure ignored; the run
        // becomes cancelled locally and counts as settled.
        if (!ChunkSeq.hasChunks(a.lastSeq)) {
            // no chunks at all → cancel
            runCatching { api.cancelActivity(serverId) }
            db.activities().update(a.copy(status = STATUS_CANCELLED, updatedAt = System.currentTimeMillis()))
            return true
        }

        val finishedAtMs = a.finishedAt ?: System.currentTimeMillis()
        val finishedAtIso = a.finishedAtIso ?: iso(finishedAtMs)
        // The finish signature is computed once and reused, so every retry sends the same
        // signature, lastSeq and finish time.
        val signature = a.finishSignature
            ?: signer.sign(ChunkCanonical.finishPayload(serverId, a.lastSeq, finishedAtIso))
        if (a.finishSignature == null) {
            // It is stored before the request, so a retry after a lost response signs nothing new.
            db.activities().update(a.copy(finishSignature = signature, finishedAtIso = finishedAtIso))
        }

        val resp = try {
            api.finishActivity(
                serverId,
                FinishRequest(
                    finishedAt = finishedAtIso,
                    lastSeq = a.lastSeq,
                    clientStats = ClientStats(a.distanceM, a.durationS, a.steps),
                    signature = signature,
                ),
            )
        } catch (e: ApiException) {
            val expected = e.expectedSeq
            // A conflict naming a seq still held locally is answered by re-sending from that seq;
            // any other error goes to the caller.
            if (e.isConflict && expected != null && expected >= ChunkSeq.FIRST &&
                db.chunks().bySeq(activityId, expected) != null
            ) {
                // The server expects an earlier seq: re-send from there and finish on a later try.
                db.chunks().resetFrom(activityId, expected)
                return false
            }
            throw e
        }
        // serverStatus falls back to "processing" when the response gives no status.
        db.activities().update(
            a.copy(
                status = STATUS_PROCESSING,
                finishSignature = signature,
                finishedAtIso = finishedAtIso,
                serverStatus = resp.status ?: "processing",
                lastError = null,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        // Chunk rows are deleted only after the server has accepted the finish.
        db.chunks().deleteForActivity(activityId) // free bodies once confirmed
        return true
    }

    suspend fun cancel(activityId: String) {
        val a = db.activities().byId(activityId) ?: return
        // A server-side cancel failure is ignored; local data is deleted either way.
        a.serverId?.let { runCatching { api.cancelActivity(it) } }
        db.chunks().deleteForActivity(activityId)
        db.points().deleteForActivity(activityId)
        db.activities().delete(activityId)
    }

    /**
     * Push the pending chunks of recording activities and retry finishing ones.
     * Returns false if anything is still outstanding or failed.
     */
    suspend fun flushAll(): Boolean {
        var allOk = true
        // Each row is handled on its own, so an error on one run does not stop the others.
        for (a in db.activities().unfinished()) {
            try {
                when (a.status) {
                    STATUS_RECORDING -> {
                        ensureStarted(a.id)
                        // During recording only full chunks are packed; the remainder waits for
                        // more points or the forced finish.
                        packPending(a.id, force = false)
                        if (!uploadPending(a.id)) allOk = false
                    }
                    // Rows in any other status are skipped.
                    STATUS_FINISHING -> if (!tryFinish(a.id)) allOk = false
                }
            } catch (e: ApiException) {
                if (a.status == STATUS_FINISHING && e.isPermanent) {
                    // The row is read again so a permanent failure keeps fields written meanwhile;
                    // lastError reads like "409 code: message".
                    db.activities().update((db.activities().byId(a.id) ?: a).copy(status = STATUS_FAILED, lastError = "${e.status} ${e.code}: ${e.message}", updatedAt = System.currentTimeMillis()))
                } else {
                    // Non-permanent errors leave the status alone, so the next flush retries.
                    setError(a.id, e.message); allOk = false
                }
                Log.w(TAG, "flush ${a.id} failed: ${e.status} ${e.code} ${e.message}")
            } catch (e: Exception) {
                setError(a.id, e.message); allOk = false
                Log.w(TAG, "flush ${a.id} failed: ${e.message}")
            }
        }
        return allOk
    }

    // --- server polling ---

    /** Fetch the server's view of an activity (caller drives the interval). Caches summaries. */
    suspend fun fetchRemote(activityId: String): ActivityDto? {
        val a = db.activities().byId(activityId) ?: return null
        val serverId = a.serverId ?: return null
        val dto = api.activity(serverId)
        // Only processing and done rows follow the server: a processed DTO makes them done. A
        // finishing or recording row keeps its local status.
        val status = when {
            a.status in setOf(STATUS_PROCESSING, STATUS_DONE) -> if (dto.isProcessed) STATUS_DONE else STATUS_PROCESSING
            else -> a.status
        }
        db.activities().update(
            a.copy(
                status = status,
                serverStatus = dto.status,
                verdict = dto.verdict,
                summaryJson = json.encodeToString(dto),
                distanceM = dto.distanceM ?: a.distanceM,
                durationS = dto.durationS ?: a.durationS,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return dto
    }

    /**
     * Not cached, unlike fetchRemote.
     */
    suspend fun fetchByServerId(serverId: String): ActivityDto = api.activity(serverId)

    /**
     * Unreadable cached JSON yields null instead of throwing.
     */
    fun cachedSummary(a: ActivityEntity): ActivityDto? =
        a.summaryJson?.let { runCatching { json.decodeFromString<ActivityDto>(it) }.getOrNull() }

    /** Server-side history. */
    suspend fun remoteHistory(cursor: String?): ActivitiesPage = api.activities(cursor)

    private suspend fun setError(id: String, message: String?) {
        val a = db.activities().byId(id) ?: return
        db.activities().update(a.copy(lastError = message, updatedAt = System.currentTimeMillis()))
    }

    /**
     * ISO-8601 in UTC, for example 1500 ms gives 1970-01-01T00:00:01.500Z.
     */
    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /**
     * Arguments are positional, so their order must match TrackPoint's constructor.
     */
    private fun PointEntity.toTrackPoint() = TrackPoint(tsMs, lat, lon, accuracyM, altitudeM, speedMps, bearing, mock, stepsCum)

    /**
     * The first six status values are stored in the activity row's status; STATUS_PENDING is the
     * chunk row status.
     */
    companion object {
        private const val TAG = "ActivityRepository"
        const val STATUS_RECORDING = "recording"
        const val STATUS_FINISHING = "finishing"
        const val STATUS_PROCESSING = "processing"
        const val STATUS_DONE = "done"
        const val STATUS_CANCELLED = "cancelled"
        const val STATUS_FAILED = "failed"
        const val STATUS_PENDING = "pending"
    }
}
