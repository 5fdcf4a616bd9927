package ai.dalvetor.runwars.ui.summary

import ai.dalvetor.runwars.data.api.ActivityDto
import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.data.db.ActivityEntity
import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.ShareRepository
import ai.dalvetor.runwars.domain.geo.GeoPoint
import ai.dalvetor.runwars.ui.share.ShareCards
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the post-run summary: loads the activity, then polls the server
 * until it reports the activity as processed (or gives up after 2 min).
 * Also bakes and shares the capture card.
 */
class SummaryViewModel(
    private val activityId: String,
    private val activities: ActivityRepository,
    private val share: ShareRepository,
    private val cityRepo: CityRepository,
) : ViewModel() {

    data class State(
        val local: ActivityEntity? = null,
        val remote: ActivityDto? = null,
        val loading: Boolean = true,
        val error: Throwable? = null,
        val pollingTimedOut: Boolean = false,
        val sharing: Boolean = false,
        val shareError: Boolean = false,
        /** Breadcrumb of the run for the summary map; empty if unavailable. */
        val track: List<GeoPoint> = emptyList(),
    ) {
        /**
         * Prefers the local row's server id and falls back to the remote id. Until one is known
         * this is null and share() does nothing.
         */
        val serverId: String? get() = local?.serverId ?: remote?.id
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var loadJob: Job? = null

    init {
        // Surface the local row as soon as it appears.
        viewModelScope.launch {
            // Null rows are ignored, so a row that goes away never clears figures already shown.
            activities.observe(activityId).collect { row ->
                if (row != null) _state.update { it.copy(local = row) }
            }
        }
        load()
    }

    /**
     * activityId may be either a local id or a server id, so the local id is tried first.
     */
    private suspend fun resolveLocal(): ActivityEntity? =
        activities.byId(activityId) ?: activities.byServerId(activityId)

    fun load() {
        // A reload replaces the polling loop still running, so only one loop polls, against its own deadline.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Resets the flags so a retry clears an earlier error or timeout. loading stays true
            // until the first fetch returns.
            _state.update { it.copy(loading = true, error = null, pollingTimedOut = false) }
            val local = resolveLocal()
            if (local != null) {
                // Show the last-known figures instantly.
                _state.update { it.copy(local = local, remote = activities.cachedSummary(local)) }
                // Best-effort breadcrumb for the map, dropping fixes worse than 50 m.
                runCatching { activities.points(local.id) }.getOrNull()?.let { pts ->
                    _state.update { it.copy(track = pts.filter { p -> p.accuracyM <= 50.0 }.map { p -> GeoPoint(p.lat, p.lon) }) }
                }
                // Nudge the transfer so a session that just finished gets
                // finished again without requiring an app reopen.
                if (local.status == "finishing" || local.status == "recording") {
                    runCatching { activities.tryFinish(local.id) } // best-effort
                }
            }
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
            // Each pass fetches once. Any thrown error ends polling for good. A null result waits
            // 5 s, and an unprocessed one waits 3 s. The deadline is checked only after a fetch
            // and before the wait, so the last fetch can land up to about 5 s past two minutes.
            while (true) {
                val remote = try {
                    if (local != null) activities.fetchRemote(local.id)
                    else activities.fetchByServerId(activityId)
                } catch (e: ApiException) {
                    _state.update { it.copy(error = e, loading = false) }
                    return@launch
                } catch (t: Exception) {
                    ensureActive()
                    _state.update { it.copy(error = t, loading = false) }
                    return@launch
                }
                if (remote == null) {
                    // Clears the spinner even with no remote yet, so the local figures show while
                    // polling continues.
                    _state.update { it.copy(loading = false) }
                    if (System.currentTimeMillis() > deadline) {
                        _state.update { it.copy(pollingTimedOut = true) }
                        return@launch
                    }
                    delay(5_000)
                    // Keep trying to land the finish in case it is the missing piece.
                    if (local != null) runCatching { activities.tryFinish(local.id) }
                    continue
                }
                _state.update { it.copy(remote = remote, loading = false, error = null) }
                if (remote.isProcessed) return@launch
                if (System.currentTimeMillis() > deadline) {
                    _state.update { it.copy(pollingTimedOut = true) }
                    return@launch
                }
                delay(3_000)
            }
        }
    }

    /** Explicit retry after a failed upload. */
    fun retryUpload() {
        // The polling loop stops first, so it neither finishes nor fetches the run beside this retry.
        loadJob?.cancel()
        viewModelScope.launch {
            // Reads the row as it is now. Without one, only a reload is done.
            val local = _state.value.local
            if (local == null) {
                load()
                return@launch
            }
            runCatching { activities.tryFinish(local.id) }
            load()
        }
    }

    /**
     * Bake the capture card: create the card, wait for it to be hosted,
     * download the PNG and hand it to the Android share sheet.
     * A card that never becomes ready surfaces as shareError.
     */
    fun share(context: Context, format: String, chooserTitle: String) {
        val serverId = _state.value.serverId ?: return
        viewModelScope.launch {
            _state.update { it.copy(sharing = true, shareError = false) }
            try {
                val card = share.createAndWait("capture", serverId, format)
                val url = card.url ?: error("card not ready")
                val bytes = share.download(url)
                // take(8) also works on ids shorter than 8 characters.
                val uri = ShareCards.savePng(context, bytes, "runwars_${serverId.take(8)}_$format")
                ShareCards.share(context, uri, chooserTitle)
            } catch (t: Exception) {
                _state.update { it.copy(shareError = true) }
            } finally {
                // Runs on success and failure alike, so the share control is always released.
                _state.update { it.copy(sharing = false) }
            }
        }
    }

    companion object {
        /**
         * 2 minutes.
         */
        private const val POLL_TIMEOUT_MS = 120_000L
    }
}
