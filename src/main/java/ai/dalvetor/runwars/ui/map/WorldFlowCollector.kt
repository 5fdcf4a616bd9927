package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.domain.model.World
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream state to its world. */
class WorldFlowCollector(private val collector: FlowCollector<World>) : FlowCollector<MapViewModel.State> {
  /**
   * Repeated worlds pass through too; nothing here drops duplicates.
   */
  override suspend fun emit(value: MapViewModel.State) = collector.emit(value.world)
}
