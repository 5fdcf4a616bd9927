/*
 * Builds the diagnostics screen's state. A single state flow merges a one-shot check of
 * permissions, device settings, location services, key attestation level and device identity with
 * live updates from the recording state holder and the pending-chunk count. Construction runs
 * refresh and starts both collectors in the view model scope, so they stop when the view model is
 * cleared. flush lets the screen force an upload and reports the outcome in the same state.
 */
package ai.dalvetor.runwars.ui.diagnostics

import ai.dalvetor.runwars.data.repo.ActivityRepository
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.location.LocationSources
import ai.dalvetor.runwars.security.DeviceKey
import ai.dalvetor.runwars.service.RecordingStateHolder
import ai.dalvetor.runwars.ui.common.Permissions
import ai.dalvetor.runwars.work.ChunkUploadWorker
import android.app.Application
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DiagnosticsViewModel(
    private val app: Application,
    private val session: SessionStore,
    private val activities: ActivityRepository,
    private val holder: RecordingStateHolder,
    private val deviceKey: DeviceKey,
) : ViewModel() {

    /**
     * The defaults stand for "not yet checked" until refresh and the collectors fill the fields
     * in. flushResult stays null until a flush finishes.
     */
    data class State(
        val fineLocation: Boolean = false,
        val notifications: Boolean = false,
        val activity: Boolean = false,
        val batteryIgnored: Boolean = false,
        val powerSave: Boolean = false,
        val locationEnabled: Boolean = false,
        val gms: Boolean = false,
        val devOptions: Boolean = false,
        val keyLevel: String = "none",
        val pendingChunks: Int = 0,
        val serviceRunning: Boolean = false,
        val lastFixAt: Long = 0,
        val accuracy: Double? = null,
        val device: String = "",
        val flushing: Boolean = false,
        val flushResult: Boolean? = null,
        val deviceId: String = "",
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // Each emission changes only the three recording fields, so it never overwrites values
            // written by refresh or the chunk collector.
            holder.state.collect { s ->
                _state.update { it.copy(serviceRunning = s.running, lastFixAt = s.lastFixAt, accuracy = s.accuracyM) }
            }
        }
        viewModelScope.launch {
            activities.observePendingChunks().collect { n -> _state.update { it.copy(pendingChunks = n) } }
        }
    }

    /**
     * Permissions and settings can change outside the app, and nothing else in this class updates
     * these fields, so this must be called again to see changes.
     */
    fun refresh() {
        viewModelScope.launch {
            // The server-assigned device id is used when present, otherwise the local one.
            val current = session.current()
            _state.update {
                it.copy(
                    fineLocation = Permissions.hasFineLocation(app),
                    notifications = Permissions.hasNotifications(app),
                    activity = Permissions.hasActivityRecognition(app),
                    batteryIgnored = Permissions.isIgnoringBatteryOptimizations(app),
                    powerSave = Permissions.isPowerSaveMode(app),
                    locationEnabled = Permissions.isLocationEnabled(app),
                    gms = LocationSources.isGmsAvailable(app),
                    devOptions = Permissions.developerOptionsEnabled(app),
                    keyLevel = deviceKey.attestationLevel(),
                    device = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
                    deviceId = current.serverDeviceId ?: current.localDeviceId,
                )
            }
        }
    }

    fun flush() {
        viewModelScope.launch {
            _state.update { it.copy(flushing = true, flushResult = null) }
            // An exception from flushAll counts as a failed flush, the same as a false result.
            val ok = runCatching { activities.flushAll() }.getOrDefault(false)
            // Hand the upload to the background worker when the immediate flush fails.
            if (!ok) ChunkUploadWorker.enqueue(app, true)
            // A true result means the immediate flush succeeded. A false result means the upload
            // was handed to the worker instead.
            _state.update { it.copy(flushing = false, flushResult = ok) }
        }
    }
}
