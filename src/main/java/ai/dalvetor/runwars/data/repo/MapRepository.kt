package ai.dalvetor.runwars.data.repo

import ai.dalvetor.runwars.data.api.CellInfoDto
import ai.dalvetor.runwars.data.api.ReportRequest
import ai.dalvetor.runwars.data.api.RunWarsApi
import ai.dalvetor.runwars.data.db.OwnershipEntity
import ai.dalvetor.runwars.data.db.RunWarsDatabase
import ai.dalvetor.runwars.data.store.SessionStore

import android.util.Log

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

class MapRepository(
    private val api: RunWarsApi,
    private val db: RunWarsDatabase,
    private val session: SessionStore,
) {
    /** Live карта одного мира — то, что рисуем на экране (offline из кэша). */
    fun observeCells(world: String): Flow<List<OwnershipEntity>> =
        db.ownership().observeAll(world)

    suspend fun cells(world: String): List<OwnershipEntity> = db.ownership().all(world)

    fun observeMineCount(world: String, userId: String): Flow<Int> =
        db.ownership().observeMineCount(world, userId)

    /**
     * Дельта-синк по `as_of`. [force]=true — полный синк без `as_of`.
     */
    suspend fun sync(world: String, force: Boolean = false): SyncResult {
        val meta = db.ownership().meta(world)
        val since = if (force) null else meta?.asOf
        val snap = api.ownership(world, since)
        val changed = snap.cells.mapNotNull { parseCell(world, it) }
        // Treated as full either when the server flags it or when no as_of was sent, because then
        // there is no earlier baseline to apply a delta to.
        val isFull = snap.full || since == null
        db.ownership().applyDelta(world, isFull, changed, snap.removed, snap.asOf)
        // Reached only after the delta has been applied, so a failed request or write leaves the
        // last sync time unchanged.
        session.setLastOwnershipSync(System.currentTimeMillis())
        Log.i(TAG, "ownership sync world=$world full=$isFull +${changed.size} -${snap.removed.size}")
        return SyncResult(changed.size, snap.removed.size, isFull, snap.asOf)
    }

    suspend fun lastSyncAt(world: String): Long? = db.ownership().meta(world)?.syncedAt

    /** Разовый запрос владельца клетки с сервера. */
    suspend fun cell(h3: String, world: String): CellInfoDto = api.cell(h3, world)

    suspend fun heat(world: String): Map<String, Int> =
        api.heat(world)
            .mapNotNull { row ->
                val h3 = (row.getOrNull(0) as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                // Rows without an h3 are skipped, a missing count becomes 0, and for a duplicate
                // h3 toMap keeps the last row.
                val owners = (row.getOrNull(1) as? JsonPrimitive)?.intOrNull ?: 0
                h3 to owners
            }
            .toMap()

    suspend fun report(targetKind: String, targetId: String, reason: String, comment: String?) {
        // A null or blank comment is sent as null.
        api.report(ReportRequest(targetKind, targetId, reason, comment.orEmpty().ifBlank { null }))
    }

    /** `[h3, owner_id, owner_district_id, strength, captured_at_ms]` → entity. */
    private fun parseCell(world: String, row: JsonArray): OwnershipEntity? {
        // Rows with fewer than four elements are dropped, and captured_at may be absent, in
        // which case it defaults to 0.
        if (row.size < 4) return null
        val h3 = (row[0] as? JsonPrimitive)?.contentOrNull ?: return null
        val ownerId = (row[1] as? JsonPrimitive)?.contentOrNull ?: return null
        // A JSON null district, a missing string or a non-primitive value all yield a null district.
        val districtId = (row[2] as? JsonPrimitive)?.contentOrNull
        // A missing or non-integer strength falls back to 1.
        val strength = (row[3] as? JsonPrimitive)?.intOrNull ?: 1
        val capturedAt = (row.getOrNull(4) as? JsonPrimitive)?.longOrNull ?: 0L
        return OwnershipEntity(
            world = world,
            h3 = h3,
            ownerId = ownerId,
            ownerDistrictId = districtId,
            strength = strength,
            capturedAt = capturedAt,
        )
    }

    data class SyncResult(val upserted: Int, val removed: Int, val full: Boolean, val asOf: String)

    companion object { private const val TAG = "MapRepository" }
}
