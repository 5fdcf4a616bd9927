package ai.dalvetor.runwars.ui.map

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * GPS puck: remembers the last location fix and moves the map's puck to it.
 */
class PuckCollector(
  private val controller: MapController,
  private val lastPuck: MutableState<Pair<Double, Double>?>,
) : FlowCollector<Location> {
  override suspend fun emit(value: Location) {
    // The fix is stored before the map moves, so lastPuck holds it even if setPuck throws.
    lastPuck.value = value.latitude to value.longitude
    controller.setPuck(value.latitude, value.longitude)
  }
}
