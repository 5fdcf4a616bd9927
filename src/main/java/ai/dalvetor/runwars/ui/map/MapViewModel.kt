package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.data.api.CellInfoDto
import ai.dalvetor.runwars.data.api.CityDto
import ai.dalvetor.runwars.data.db.OwnershipEntity
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.MapRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.capture.H3Index
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.service.RecordingSnapshot
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.ui.theme.districtColor
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/**
 * Single source of truth for the world map.
 *
 *  - City + districts + arenas are loaded from the city repository and kept in state.
 *  - Ownership is collected from the map repository for the current world.
 *  - The bounding-box-filtered GeoJSON the style layer renders is built off the
 *    main thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MapViewModel(
    private val cityRepo: CityRepository,
    private val mapRepo: MapRepository,
    private val session: SessionStore,
    private val h3: H3Index,
    holder: RecordingStateHolder,
    private val activities: ActivityRepository,
) : ViewModel() {

    data class Layers(val mine: Boolean = true, val district: Boolean = true, val arenas: Boolean = true, val heat: Boolean = false)
    data class CellSelection(
        val h3: String,
        val loading: Boolean,
        val info: CellInfoDto? = null,
        val error: Throwable? = null,
        val cached: OwnershipEntity? = null,
    )

    data class State(
        val city: CityDto? = null,
        val layers: Layers = Layers(),
        val world: World = World.FOOT,
        val userId: String? = null,
        val homeDistrictId: String? = null,
        val syncing: Boolean = false,
        val syncError: Throwable? = null,
        val mineCount: Int = 0,
        val totalCells: Int = 0,
        val heat: Map<String, Int> = emptyMap(),
        val selectedCell: CellSelection? = null,
        val reportSent: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val recording: StateFlow<RecordingSnapshot> = holder.state

    /** Bumps whenever ownership/heat changes so the UI rebuilds its layers. */
    private val _ownershipVersion = MutableStateFlow(0)
    /**
     * The value is a counter rather than a flag, so each bump emits even when nothing else in
     * State changed.
     */
    val ownershipVersion: StateFlow<Int> = _ownershipVersion.asStateFlow()

    /** All owned cells, as last received from the ownership stream. */
    private var cells: List<OwnershipEntity> = emptyList()

    /** Memo caches so repeated rebuilds don't recompute H3 math. */
    private val centers = java.util.concurrent.ConcurrentHashMap<String, GeoPoint>()
    private val boundaries = java.util.concurrent.ConcurrentHashMap<String, List<GeoPoint>>()

    init {
        observe()
    }

    // ── Observation ────────────────────────────────────────────────────────────

    private fun observe() {
        // Session changes (layer toggles, world etc.).
        viewModelScope.launch {
            session.session.collect { s ->
                _state.update {
                    it.copy(
                        layers = Layers(s.layerMine, s.layerDistrict, s.layerArenas, s.layerHeat),
                        world = World.fromWire(s.world), userId = s.userId, homeDistrictId = s.homeDistrictId,
                        mineCount = cells.count { c -> c.ownerId == s.userId },
                    )
                }
                // Layer toggles change what buildOwnership keeps, so the UI rebuilds.
                bump()
            }
        }
        // Static city data.
        viewModelScope.launch {
            val city = cityRepo.load()
            _state.update { it.copy(city = city) }
            // Owned cells take their district colours from the city, so the UI rebuilds them.
            bump()
        }
        // Ownership of the current world; restarts when the world changes.
        viewModelScope.launch {
            // Keying on the world's wire value means layer toggles and session updates don't
            // restart the ownership stream. flatMapLatest drops the previous world's stream when
            // the world changes.
            _state.map { it.world.wire }
                .distinctUntilChanged()
                .flatMapLatest { wire -> mapRepo.observeCells(wire) }
                .collect { list ->
                    cells = list
                    // The mine count uses the userId held in state when this list arrives.
                    _state.update { st -> st.copy(mineCount = list.count { c -> c.ownerId == st.userId }, totalCells = list.size) }
                    bump()
                }
        }
    }

    /** Notify the UI that ownership/heat changed (and to reapply layers). */
    private fun bump() { _ownershipVersion.update { it + 1 } }

    /** Syncs the map for the current world + refreshes the heat layer if on. */
    fun sync(force: Boolean = false, world: World = _state.value.world) {
        viewModelScope.launch {
            _state.update { it.copy(syncing = true, syncError = null) }
            try {
                mapRepo.sync(world.wire, force)
                // Heat is refreshed after a sync only while its layer is on.
                if (_state.value.layers.heat) loadHeat(world)
            } catch (t: Exception) {
                _state.update { it.copy(syncError = t) }
            } finally {
                // Runs after success or failure, so the syncing flag is always cleared.
                _state.update { it.copy(syncing = false) }
            }
        }
    }

    fun loadHeat(world: World = _state.value.world) {
        viewModelScope.launch {
            // A failed heat load is ignored, and the previous heat map stays in state.
            runCatching { mapRepo.heat(world.wire) }.onSuccess { m ->
                _state.update { it.copy(heat = m) }
                bump()
            }
        }
    }

    fun setLayers(mine: Boolean? = null, district: Boolean? = null, arenas: Boolean? = null, heat: Boolean? = null) {
        viewModelScope.launch {
            session.setLayers(mine, district, arenas, heat)
            // Heat is fetched only when the layer is switched on. Switching it off keeps the old
            // map.
            if (heat == true) loadHeat()
        }
    }

    fun setWorld(world: World) {
        viewModelScope.launch {
            session.setWorld(world.wire)
            // The session collector sets the state's world later: the new one is passed on.
            sync(world = world)
        }
    }

    // ── Ownership GeoJSON (bbox-filtered, off-main) ────────────────────────────

    /**
     * Builds a FeatureCollection of cells that fall inside the given bounds and
     * aren't hidden by the layer toggles. Caller passes the currently-visible
     * camera bounds; we apply a 15% margin so panning doesn't expose blank rims.
     * Runs on Default so the UI never blocks.
     */
    suspend fun buildOwnership(south: Double, west: Double, north: Double, east: Double): FeatureCollection =
        withContext(Dispatchers.Default) {
            // One snapshot of state is used for the whole build, so toggles made mid-build don't
            // mix within one collection.
            val st = _state.value
            val districtColors = st.city?.districts?.associate { it.id to MapGeo.hex(districtColor(it.color, it.name)) }.orEmpty()
            // 15% margin so cells straddling the edge still draw.
            val padLat = (north - south) * 0.15
            val padLon = (east - west) * 0.15

            val out = ArrayList<Feature>()
            for (o in cells) {
                val ownedByMe = o.ownerId == st.userId
                // Only other players' cells count as home-district cells. A cell with no owner
                // district never matches, even when homeDistrictId is also null.
                val inHome = !ownedByMe && o.ownerDistrictId != null && o.ownerDistrictId == st.homeDistrictId
                // Cells owned by other districts are never hidden by the layer toggles; only the
                // user's own cells and home-district cells are.
                if ((ownedByMe && !st.layers.mine) || (inHome && !st.layers.district)) continue

                // Builds run on Default while cellCenter and cellPolygon may run elsewhere, so
                // these caches are concurrent maps.
                val c = centers.getOrPut(o.h3) { h3.cellToLatLng(o.h3) }
                if (c.lat < south - padLat || c.lat > north + padLat) continue
                if (c.lon < west - padLon || c.lon > east + padLon) continue

                val ring = boundaries.getOrPut(o.h3) { h3.cellToBoundary(o.h3) }
                val color = if (ownedByMe) "#B6FF3B" else districtColors[o.ownerDistrictId] ?: "#8FA3B8"
                // Opacity rises with strength, clamped to 1..5: 1 gives 0.35, 3 gives 0.6, 5 gives
                // 0.85. So a strength-5 rival cell matches the fixed opacity of the user's own
                // cells.
                val opacity = if (ownedByMe) 0.85 else 0.35 + (o.strength.coerceIn(1, 5) - 1) * 0.125
                out += MapGeo.cellFeature(o.h3, ring, color, opacity, mapOf("owner" to o.ownerId, "strength" to o.strength.toString(), "district" to (o.ownerDistrictId ?: "")))
                // Output is capped at MAX_FEATURES. Later cells in stream order are dropped.
                if (out.size >= MAX_FEATURES) break
            }
            FeatureCollection.fromFeatures(out)
        }

    /** Heat layer — also bbox-filtered. */
    suspend fun buildHeat(south: Double, west: Double, north: Double, east: Double): FeatureCollection =
        withContext(Dispatchers.Default) {
            val out = ArrayList<Feature>()
            for ((cell, n) in _state.value.heat) {
                val c = centers.getOrPut(cell) { h3.cellToLatLng(cell) }
                // Heat cells get no margin, unlike the ownership layer.
                if (c.lat < south || c.lat > north || c.lon < west || c.lon > east) continue
                val ring = boundaries.getOrPut(cell) { h3.cellToBoundary(cell) }
                out += MapGeo.cellFeature(cell, ring, "#FF3D7F", 0.0, mapOf("changes" to n.toString()))
                if (out.size >= MAX_FEATURES) break
            }
            FeatureCollection.fromFeatures(out)
        }

    /** Static collections built from the city data. */
    fun districtFeatures(): FeatureCollection {
        // Returns an empty collection until the city has loaded.
        val city = _state.value.city ?: return MapGeo.empty
        // Districts for which fromServerGeoJson returns null are left out.
        val features = city.districts.mapNotNull { d -> MapGeo.fromServerGeoJson(d.geojson, mapOf("id" to d.id, "name" to d.name, "color" to MapGeo.hex(districtColor(d.color, d.name)), "opacity" to 0.0)) }
        return MapGeo.collection(features)
    }

    fun arenaFeatures(): FeatureCollection {
        val city = _state.value.city ?: return MapGeo.empty
        val features = city.arenas.mapNotNull { a -> MapGeo.fromServerGeoJson(a.geojson, mapOf("id" to a.id, "name" to a.name, "multiplier" to a.multiplier)) }
        return MapGeo.collection(features)
    }

    /** Cell containing the given point, at the city's H3 resolution. */
    fun cellAt(lat: Double, lon: Double): String =
        h3.latLngToCell(lat, lon, _state.value.city?.h3Res ?: 10)

    fun cellCenter(cell: String): GeoPoint = centers.getOrPut(cell) { h3.cellToLatLng(cell) }

    fun cellPolygon(cell: String): FeatureCollection {
        val ring = boundaries.getOrPut(cell) { h3.cellToBoundary(cell) }
        return MapGeo.collection(listOf(MapGeo.cellFeature(cell, ring, "#F2F6FA", 0.0)))
    }

    // ── Cell selection / inspector ─────────────────────────────────────────────

    fun selectCell(cell: String) {
        val cached = cells.find { it.h3 == cell }
        // The cached row from the ownership stream lets the inspector show something before the
        // network result arrives. Any earlier report confirmation is cleared.
        _state.update { it.copy(selectedCell = CellSelection(cell, loading = true, cached = cached), reportSent = false) }
        viewModelScope.launch {
            runCatching { mapRepo.cell(cell, _state.value.world.wire) }
                .onSuccess { info -> _state.update { prev -> if (prev.selectedCell?.h3 != cell) prev else prev.copy(selectedCell = prev.selectedCell.copy(loading = false, info = info)) } }
                .onFailure { e -> _state.update { prev -> if (prev.selectedCell?.h3 != cell) prev else prev.copy(selectedCell = prev.selectedCell.copy(loading = false, error = e)) } }
        }
    }

    fun clearSelection() = _state.update { it.copy(selectedCell = null, reportSent = false) }

    fun report(reason: String, comment: String?) {
        // Does nothing when no cell is selected.
        val h3Index = _state.value.selectedCell?.h3 ?: return
        viewModelScope.launch {
            // reportSent is set only on success. A failure leaves it false.
            runCatching { mapRepo.report("cell", h3Index, reason, comment) }.onSuccess { _state.update { if (it.selectedCell?.h3 != h3Index) it else it.copy(reportSent = true) } }
        }
    }

    fun districtName(id: String?): String? = _state.value.city?.districts?.firstOrNull { it.id == id }?.name

    companion object {
        private const val MAX_FEATURES = 9000
    }
}
