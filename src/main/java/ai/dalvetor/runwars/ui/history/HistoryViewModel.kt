package ai.dalvetor.runwars.ui.history

import ai.dalvetor.runwars.data.db.ActivityEntity
import ai.dalvetor.runwars.data.repo.ActivityRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val activities: ActivityRepository,
) : ViewModel() {
    /**
     * Keeps collecting 5 s after the last subscriber leaves, so brief gaps do not restart the
     * query.
     */
    val items = activities.observeHistory().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun capturesOf(a: ActivityEntity): Int? =
        activities.cachedSummary(a)?.captures?.total

    /**
     * Выгружает локальные активности через `flushAll()`, затем для каждой
     * активности со статусом `processing` запрашивает свежие данные через
     * `fetchRemote()`. Каждый запрос обёрнут в отдельный `runCatching`,
     * поэтому ошибка одного не прерывает остальные.
     */
    fun refresh() {
        viewModelScope.launch {
            // A flushAll failure is ignored and fetching still runs.
            runCatching { activities.flushAll() }
            // Reads the rows from the repository: items.value may still be the initial empty list.
            activities.observeHistory().first()
                .filter { it.status == "processing" }
                .forEach { runCatching { activities.fetchRemote(it.id) } }
        }
    }
}
