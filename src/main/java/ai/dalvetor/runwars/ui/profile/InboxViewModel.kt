package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.data.db.InboxEntity
import ai.dalvetor.runwars.data.repo.ProfileRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Inbox screen state. Streams the inbox from the repository and syncs it when created.
 */
class InboxViewModel(private val profile: ProfileRepository) : ViewModel() {

    /**
     * Starts as an empty list. Upstream keeps collecting for 5 seconds after the last subscriber
     * leaves, so brief gaps don't restart it.
     */
    val items: StateFlow<List<InboxEntity>> = profile.observeInbox()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Placed after items so that items exists before the first sync starts.
     */
    init { refresh() }

    /** Syncs the inbox; failures are ignored. */
    fun refresh() {
        // runCatching keeps a failed sync from throwing inside viewModelScope.
        viewModelScope.launch { runCatching { profile.syncInbox() } }
    }

    /** Marks one message read, using [InboxEntity.local] to tell local rows apart. */
    fun markRead(item: InboxEntity) {
        viewModelScope.launch { profile.markRead(item.id, item.local) }
    }

    /** Marks all messages read. */
    fun markAllRead() {
        viewModelScope.launch { profile.markAllRead() }
    }
}
