/*
 * Keeps a single leaderboard screen state in a StateFlow, built from the user's filters, the
 * session and the current city. Session emissions set the world, home district and user, and start
 * a load on the first emission or when the world changes. setScope and setPeriod change one filter
 * and reload. Each load fetches the board and then the battle, and records their failures in
 * separate fields.
 */
package ai.dalvetor.runwars.ui.leaderboard

import ai.dalvetor.runwars.data.api.BattleResponse
import ai.dalvetor.runwars.data.api.CityDto
import ai.dalvetor.runwars.data.api.LeaderboardResponse
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.LeaderboardRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.domain.model.World
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LeaderboardViewModel(
    private val repo: LeaderboardRepository,
    private val session: SessionStore,
    private val cityRepo: CityRepository,
) : ViewModel() {

    /**
     * By default the screen shows the "city" scope, the "season" period and the foot world. A
     * failed fetch leaves the last successful board or battle in place.
     */
    data class State(
        val scope: String = "city",
        val period: String = "season",
        val world: World = World.FOOT,
        val homeDistrictId: String? = null,
        val userId: String? = null,
        val loading: Boolean = false,
        val error: Throwable? = null,
        val board: LeaderboardResponse? = null,
        val battle: BattleResponse? = null,
        val battleError: Throwable? = null,
        val city: CityDto? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Set by the first session emission, so that emission starts a load even when its world
     * matches the default.
     */
    private var initialised = false
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            session.session.collect { s ->
                val sameWorld = _state.value.world.wire == s.world
                _state.update {
                    it.copy(
                        world = World.fromWire(s.world),
                        homeDistrictId = s.homeDistrictId,
                        userId = s.userId,
                    )
                }
                // Reload on the first session and whenever the world changes.
                if (!initialised || !sameWorld) {
                    initialised = true
                    load()
                }
            }
        }
        viewModelScope.launch { cityRepo.city.collect { c -> _state.update { it.copy(city = c) } } }
    }

    fun setScope(scope: String) {
        _state.update { it.copy(scope = scope) }
        load()
    }

    fun setPeriod(period: String) {
        _state.update { it.copy(period = period) }
        load()
    }

    fun load() {
        // A newer load replaces the one still running, so its answer cannot overwrite the newer board.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The snapshot is taken when the coroutine starts, so the request uses the filters set
            // just before this load.
            val s = _state.value
            _state.update { it.copy(loading = true, error = null) }
            try {
                // Only the "district" scope filters by home district. If no district is set yet,
                // null is sent as for the other scopes.
                val district = if (s.scope == "district") s.homeDistrictId else null
                val r = repo.leaderboard(s.world.wire, s.scope, district, s.period, null)
                _state.update { it.copy(board = r) }
            } catch (e: Exception) {
                // The catch also receives CancellationException. This call rethrows it for a
                // cancelled job, so a cancelled load is not shown as an error.
                ensureActive()
                _state.update { it.copy(error = e) }
            }
            // Battle failures are kept apart from the leaderboard error.
            try {
                val b = repo.battle(s.world.wire)
                _state.update { it.copy(battle = b, battleError = null) }
            } catch (e: Exception) {
                ensureActive()
                _state.update { it.copy(battleError = e) }
            }
            // A cancelled job never reaches this line. The newer load that cancelled it clears the
            // flag instead.
            _state.update { it.copy(loading = false) }
        }
    }
}
