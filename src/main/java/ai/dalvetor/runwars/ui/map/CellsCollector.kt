package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.data.db.OwnershipEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Cell count = all of this world's cells; owned count = those owned by the local user.
class CellsCollector(private val viewModel: MapViewModel) : FlowCollector<List<OwnershipEntity>> {
  override suspend fun emit(value: List<OwnershipEntity>) {
    // Cells are stored before bump, so the redraw sees the new list.
    viewModel.cells = value
    // Ownership is matched against the userId current now; a later userId change alone does not
    // recount.
    val mine = viewModel._state.value.userId
    viewModel._state.update {
      it.copy(
        cellCount = value.size,
        ownedCount = value.count { c -> c.ownerId == mine },
      )
    }
    viewModel.bump()
  }
}
