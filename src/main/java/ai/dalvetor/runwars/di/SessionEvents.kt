package ai.dalvetor.runwars.di

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Событие «сессия истекла». Горячий one-shot поток (extraBufferCapacity — чтобы эмит не ждал
 * подписчика).
 */
class SessionEvents {
    private val _expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val expired: SharedFlow<Unit> = _expired

    fun notifyExpired() {
        // Never suspends; the event is lost if nobody is subscribed or the single buffer slot is
        // still full.
        _expired.tryEmit(Unit)
    }
}
