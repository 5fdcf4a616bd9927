package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.domain.model.World
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The world of each state emitted by the upstream flow. */
class WorldFlow(private val flow: Flow<MapViewModel.State>) : Flow<World> {
  /**
   * Each collect starts a fresh collection of the upstream flow.
   */
  override suspend fun collect(collector: FlowCollector<World>) {
    flow.collect(WorldFlowCollector(collector))
  }
}
