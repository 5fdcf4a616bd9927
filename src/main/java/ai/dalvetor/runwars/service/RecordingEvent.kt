package ai.dalvetor.runwars.service

// Событие записи.
sealed class RecordingEvent {
    /** Сессия завершена. */
    data class Finished(val activityId: String, val auto: Boolean) : RecordingEvent()
    data class Cancelled(val activityId: String) : RecordingEvent()
    /**
     * Carries no activity id, unlike Finished and Cancelled.
     */
    data class Error(val message: String) : RecordingEvent()
    /** A request from outside the UI to open the recording screen for [world] (its wire name). */
    data class RequestStart(val world: String?) : RecordingEvent()
    /** A request from outside the UI to return to the map. */
    data object RequestMap : RecordingEvent()
}
