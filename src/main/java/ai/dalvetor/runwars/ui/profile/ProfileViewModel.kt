/*
 * Keeps the profile screen's data in one state flow that the UI observes. On construction it
 * starts copying every session change into that state and then calls load. load fetches the user
 * and city, then missions, achievements and feed, then syncs the inbox and registers the push
 * token. Only a failure in the user and city step is stored as an error. The unread count is a
 * separate flow that stays shared for five seconds after the last subscriber leaves.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.data.api.AchievementsResponse
import ai.dalvetor.runwars.data.api.FeedItem
import ai.dalvetor.runwars.data.api.MissionsResponse
import ai.dalvetor.runwars.data.api.UserDto
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.Session
import ai.dalvetor.runwars.data.store.SessionStore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val profile: ProfileRepository,
    private val sessionStore: SessionStore,
    private val cityRepo: CityRepository,
) : ViewModel() {

    /**
     * Each update copies the whole snapshot, so fields not named keep their old values. For
     * example, a reload where missions fail still shows the previous missions.
     */
    data class State(
        val session: Session? = null,
        val user: UserDto? = null,
        val loading: Boolean = false,
        val error: Throwable? = null,
        val missions: MissionsResponse? = null,
        val achievements: AchievementsResponse? = null,
        val feed: List<FeedItem> = emptyList(),
        val districtName: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Кол-во непрочитанных push-уведомлений. */
    val unread: StateFlow<Int> = profile.observeUnread()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    init {
        viewModelScope.launch {
            // This collects for the life of viewModelScope and changes only the session field.
            sessionStore.session.collect { s -> _state.update { it.copy(session = s) } }
        }
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Clearing the old error first means a retry that succeeds no longer shows the stale
            // failure.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val u = profile.me()
                val city = cityRepo.load()
                // Prefer the district name from the loaded city and fall back to the name
                // sent with the user. The fallback is used when the city is null or has no
                // district with the same id.
                val name = city?.districts?.firstOrNull { it.id == u.homeDistrict?.id }?.name
                    ?: u.homeDistrict?.name
                _state.update { it.copy(user = u, districtName = name) }
            } catch (e: Exception) {
                // Set only when profile.me or cityRepo.load throws; failures in the later calls
                // leave no error.
                _state.update { it.copy(error = e) }
            }
            // Each result is applied as soon as it arrives, so the screen can show missions before
            // the feed.
            runCatching { profile.missions() }.onSuccess { m -> _state.update { it.copy(missions = m) } }
            runCatching { profile.achievements() }.onSuccess { a -> _state.update { it.copy(achievements = a) } }
            runCatching { profile.feed() }.onSuccess { f -> _state.update { it.copy(feed = f.items) } }
            // Синхронизировать входящие и зарегистрировать push-токен устройства; ошибки не мешают загрузке.
            runCatching { profile.syncInbox() }
            runCatching { profile.registerPushTokenIfNeeded() }
            // This is reached even when the steps above failed with an exception, so loading is
            // cleared.
            _state.update { it.copy(loading = false) }
        }
    }
}
