package ai.dalvetor.runwars.ui.map

import ai.dalvetor.runwars.data.store.Session
import ai.dalvetor.runwars.domain.model.World
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Layer toggles and world from the session. Also keeps the local user id (scopes "mine" cells)
// and the player's home district.
class SessionCollector(private val viewModel: MapViewModel) : FlowCollector<Session> {
  /**
   * bump runs only after the new state is written; the trailing let makes emit return Unit.
   */
  override suspend fun emit(value: Session) = viewModel._state.update {
    // copy keeps every other field, such as cell counts, unchanged.
    it.copy(
      layers = MapViewModel.Layers(value.layerMine, value.layerDistrict, value.layerArenas, value.layerHeat),
      world = World.fromWire(value.world),
      userId = value.userId,
      homeDistrictId = value.homeDistrictId,
    )
  }.also { viewModel.bump() }.let { }
}
