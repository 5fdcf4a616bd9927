package ai.dalvetor.runwars.location

import android.location.Location
import kotlinx.coroutines.flow.Flow

/** Источник GPS-фиксов. */
interface LocationSource {
    /** Cold flow: updates are requested on collection and removed when the collector stops. */
    fun updates(intervalMs: Long): Flow<Location>
}
