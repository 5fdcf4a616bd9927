/*
 * Keeps the private-zones screen state in a single StateFlow and turns user actions into
 * repository calls. The zone list loads when the object is built. After a successful add or
 * delete, load runs again, so the list is fetched afresh rather than edited in place. The draft
 * point and radius exist only in state until add sends them, and features draws circles from
 * whatever state holds at the moment it is called.
 */
package ai.dalvetor.runwars.ui.zones

import ai.dalvetor.runwars.data.api.PrivateZoneDto
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.ui.map.MapGeo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import kotlin.ranges.coerceIn

/**
 * ViewModel экрана «Приватные зоны».
 */
class PrivateZonesViewModel(
    private val profile: ProfileRepository,
    private val cityRepo: CityRepository,
) : ViewModel() {
    data class State(
        val zones: List<PrivateZoneDto> = emptyList(),
        val loading: Boolean = false,
        val error: Throwable? = null,
        /** координаты черновика новой зоны */
        val draftLat: Double? = null,
        val draftLon: Double? = null,
        val radius: Int = 300,
        val saving: Boolean = false,
    ) {
        /**
         * A draft needs both coordinates, so a null in either one means there is no draft.
         */
        val hasDraft: Boolean get() = draftLat != null && draftLon != null
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The old error is cleared before fetching, so a failure from an earlier call does not
            // stay visible after a retry.
            _state.update { it.copy(loading = true, error = null) }
            runCatching { profile.privateZones() }
                .onSuccess { z -> _state.update { it.copy(zones = z, loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e) } }
        }
    }

    /** задаёт точку черновика; зона при этом ещё не создаётся */
    fun setDraft(lat: Double, lon: Double) {
        _state.update { it.copy(draftLat = lat, draftLon = lon) }
    }

    /**
     * The radius is clamped to 100..1000, so 50 becomes 100 and 1500 becomes 1000.
     */
    fun setRadius(r: Int) = _state.update { it.copy(radius = r.coerceIn(100, 1000)) }

    fun add() {
        // The snapshot is read before launching, so the zone is saved with the draft and radius
        // set at call time; with no draft, add does nothing.
        val s = _state.value
        val lat = s.draftLat ?: return
        val lon = s.draftLon ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            runCatching { profile.addPrivateZone(lat, lon, s.radius) }
                .onSuccess {
                    // после создания черновик сбрасывается, список перезагружается
                    _state.update { it.copy(draftLat = null, draftLon = null) }
                    // load starts its own coroutine and is not awaited, so saving turns false
                    // while the reload may still be running.
                    load()
                }
                .onFailure { e -> _state.update { it.copy(error = e) } }
            // This runs after success and failure alike, because runCatching catches the
            // exception.
            _state.update { it.copy(saving = false) }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            // Unlike load and add, delete sets neither a busy flag nor clears an earlier error.
            runCatching { profile.deletePrivateZone(id) }
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e) } }
        }
    }

    /**
     * Коллекция кругов приватных зон для карты. Черновик, если он есть, добавляется
     * последним и без свойства id.
     */
    fun features(): FeatureCollection {
        val s = _state.value
        val feats = ArrayList<Feature>()
        s.zones.forEach { z ->
            feats +=
                Feature.fromGeometry(MapGeo.circle(z.lat, z.lon, z.radiusM.toDouble())).apply {
                    addStringProperty("id", z.id ?: "")
                }
        }
        if (s.hasDraft) {
            // The !! cannot throw here, since hasDraft was checked on the same snapshot s.
            feats += Feature.fromGeometry(MapGeo.circle(s.draftLat!!, s.draftLon!!, s.radius.toDouble()))
        }
        return FeatureCollection.fromFeatures(feats)
    }
}
