/*
 * Keeps the recording snapshot in a StateFlow that update or reset replaces, and broadcasts
 * one-off events on a SharedFlow without replay.
 */
package ai.dalvetor.runwars.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * In-process шина состояния записи и событий записи.
 */
class RecordingStateHolder {
    private val _state = MutableStateFlow(RecordingSnapshot())
    val state: StateFlow<RecordingSnapshot> = _state

    /**
     * With no replay, late subscribers miss earlier events, and the 16-slot buffer lets tryEmit
     * succeed without suspending.
     */
    private val _events = MutableSharedFlow<RecordingEvent>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    val events: SharedFlow<RecordingEvent> = _events

    /**
     * MutableStateFlow.update retries if the state changes concurrently, so block may run more
     * than once.
     */
    fun update(block: (RecordingSnapshot) -> RecordingSnapshot) {
        _state.update(block)
    }

    fun reset() {
        _state.value = RecordingSnapshot()
    }

    /** Без ожидания: при заполненном буфере событие теряется. */
    fun emit(event: RecordingEvent) {
        _events.tryEmit(event)
    }
}
