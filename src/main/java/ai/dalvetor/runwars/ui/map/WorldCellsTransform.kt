package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.data.db.OwnershipEntity
import ai.dalvetor.runwars.domain.model.World
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The world cells to render, via MapRepository.
class WorldCellsTransform(private val viewModel: MapViewModel) {
  suspend fun FlowCollector<List<OwnershipEntity>>.transform(world: World) {
    // Forwards every cell list for this world until that flow ends or collection is cancelled.
    emitAll(viewModel.mapRepo.observeCells(world.wire))
  }
}
