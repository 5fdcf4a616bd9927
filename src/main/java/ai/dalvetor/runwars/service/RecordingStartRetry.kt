package ai.dalvetor.runwars.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Background retry of the engine probe on failure, with self-recovery: if the
 * engine appears ([EngineProbe] success) — flip the engine flag back on and clear
 * the error without restarting the app.
 */
class RecordingStartRetry(
    private val service: RecordingService,
    private val id: String,
) {
    /**
     * A cancelled scope gets no probe and no state change.
     */
    suspend fun run(scope: CoroutineScope) {
        if (!scope.isActive) return
        val probe = EngineProbe(service, id)
        try {
            withContext(Dispatchers.IO) { probe.run() }
            service.holder.update { it.copy(engineReady = true, engineError = null) }
            return
        } catch (e: Exception) {
            var error: Exception = e
            while (true) {
                val message = error.message
                // Each failure overwrites engineError with the latest message; engineReady stays
                // as it was, and a null message leaves the error empty.
                service.holder.update { it.copy(engineError = message) }
                // Waits 15 s between attempts; the loop ends only on a successful probe or an
                // inactive scope.
                delay(15000L)
                if (!scope.isActive) return
                try {
                    withContext(Dispatchers.IO) { probe.run() }
                    service.holder.update { it.copy(engineReady = true, engineError = null) }
                    return
                } catch (retry: Exception) {
                    // keep retrying, reporting the latest failure
                    error = retry
                }
            }
        }
    }
}
