/*
 * Exposes the recording service's snapshot flow to the record screen and forwards start, resume,
 * finish and cancel to RecordingService, which does the actual work. The view model keeps no
 * recording state of its own. The chosen world is read from the stored session and mapped through
 * World.fromWire. Eager sharing gives it a value from construction: FOOT until the session emits.
 * The minimum distance is read from the city rules on every access. previewFeatures turns a
 * snapshot's preview cells into map features.
 */
package ai.dalvetor.runwars.ui.record

import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.capture.H3Index
import ai.dalvetor.runwars.domain.model.World
import ai.dalvetor.runwars.service.RecordingService
import ai.dalvetor.runwars.service.RecordingSnapshot
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.ui.map.MapGeo
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Secondary
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.maplibre.geojson.FeatureCollection

/** Экран записи: состояние сервиса записи и команды ему. */
class RecordingViewModel(
    private val holder: RecordingStateHolder,
    private val repo: ActivityRepository,
    private val session: SessionStore,
    private val cities: CityRepository,
    private val h3: H3Index,
) : ViewModel() {
    /**
     * This is the holder's own flow, not a derived one, so every collector sees the service's
     * latest snapshot.
     */
    val state: StateFlow<RecordingSnapshot> = holder.state

    /** Последний выбранный мир (из сессии). */
    val world: StateFlow<World> = session.session.map { World.fromWire(it.world) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, World.FOOT)

    /** Короче этого (м) пробежка не засчитывается: её можно только удалить. */
    val minActivityM: Double get() = cities.rules.value.limits["min_activity_m"] ?: 200.0

    fun start(context: Context, world: World) {
        RecordingService.start(context, world)
    }

    /**
     * Suspends on the repository lookup and is true whenever active() returns any run, that is, a
     * recording left unfinished.
     */
    suspend fun hasUnfinished(): Boolean = repo.active() != null

    fun resume(context: Context) {
        RecordingService.resume(context)
    }

    fun finish(context: Context) = RecordingService.finish(context)

    fun cancel(context: Context) = RecordingService.cancel(context)

    /** Превью захвата для слоя `rw-preview`: ячейки следа и петель. */
    fun previewFeatures(s: RecordingSnapshot): FeatureCollection = MapGeo.collection(
        s.previewTrail.map { MapGeo.cellFeature(it, h3.cellToBoundary(it), TRAIL_COLOR, 0.25) } +
            s.previewLoop.map { MapGeo.cellFeature(it, h3.cellToBoundary(it), LOOP_COLOR, 0.45) },
    )

    /**
     * The theme colors are converted to hex once, when the companion is first used. Trail cells
     * are drawn at 0.25 opacity and loop cells at 0.45, and the loop features come after the trail
     * features in the collection.
     */
    private companion object {
        val TRAIL_COLOR = MapGeo.hex(Secondary)
        val LOOP_COLOR = MapGeo.hex(Primary)
    }
}
