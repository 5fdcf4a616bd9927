/*
 * Settings screen state holder: most setting changes go through the private run helper. That
 * helper launches a coroutine, marks State busy, calls a repository and then publishes either a
 * Message or the thrown exception. Locale, account deletion and logout launch their own coroutines
 * instead. The UI observes state and session and calls clearMessage once it has shown a result.
 */
package ai.dalvetor.runwars.ui.profile

import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.repo.AuthRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.Session
import ai.dalvetor.runwars.data.store.SessionStore
import ai.dalvetor.runwars.device.LocalePrefs
import ai.dalvetor.runwars.push.PushManager
import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Экран «Настройки». Сохраняет видимость/зону скрытия/ник/согласия/язык,
 * регистрирует push-токен, запускает экспорт, удаление аккаунта и выход.
 */
class SettingsViewModel(
    private val profile: ProfileRepository,
    private val auth: AuthRepository,
    private val sessionStore: SessionStore,
    private val push: PushManager,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps collecting the store for five seconds after the last subscriber
     * leaves, so a quick resubscribe does not restart it; the value is null until the store emits.
     */
    val session: StateFlow<Session?> =
        sessionStore.session.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Состояние экрана: идёт ли операция, сообщение об успехе и последняя ошибка. */
    data class State(val busy: Boolean = false, val message: Message? = null, val error: Throwable? = null)
    enum class Message { SAVED, EXPORT_DONE, DELETE_DONE }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The trailing Message.SAVED is the block's result, which run stores in state; run returns
     * Unit, so callers see the outcome only through state.
     */
    fun setVisibility(value: String) = run { profile.patch(PatchMeRequest(visibility = value)); Message.SAVED }

    fun setHideStartEnd(meters: Int) = run { profile.patch(PatchMeRequest(hideStartEndM = meters)); Message.SAVED }

    fun setNickname(value: String) = run { profile.patch(PatchMeRequest(nickname = value.trim())); Message.SAVED }

    fun setMapConsent(value: Boolean, docVersion: String) =
        run { profile.consent("map_visibility", docVersion, value); Message.SAVED }

    fun setMarketingConsent(value: Boolean, docVersion: String) =
        run { profile.consent("marketing", docVersion, value); Message.SAVED }

    /**
     * Returning null leaves message null after success, so registering push shows no confirmation,
     * only busy and possible errors.
     */
    fun registerPush() = run { push.refreshAndRegister(); null }

    fun export() = run { profile.requestExport(); Message.EXPORT_DONE }

    /**
     * Язык сохраняется локально и в сессии, затем отправляется на сервер (ошибки
     * игнорируются); для "system" отправляется фактический язык устройства.
     * После этого текущая Activity пересоздаётся.
     */
    fun setLocale(context: Context, value: String) {
        // Written synchronously before the coroutine starts, so the local preference is already
        // stored when this function returns.
        LocalePrefs.set(context, value)
        viewModelScope.launch {
            sessionStore.setLocale(value)
            // runCatching discards any server failure, so the session value and the Activity
            // recreation below still happen.
            runCatching {
                profile.patch(PatchMeRequest(locale = if (value == "system") LocalePrefs.effectiveLanguage(context) else value))
            }
            (context as? Activity)?.recreate()
        }
    }

    /** Запрос удаления аккаунта, затем выход. */
    fun deleteAccount(onDone: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                profile.requestDeletion()
                auth.logout()
                _state.update { it.copy(busy = false, message = Message.DELETE_DONE) }
                // onDone runs only when both requestDeletion and logout returned without throwing;
                // on failure the exception goes to state instead.
                onDone()
            } catch (e: Exception) {
                _state.update { it.copy(error = e) }
            } finally {
                // Runs on both paths, so busy is also cleared after an error.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Changes no state; onDone runs only after auth.logout returns.
     */
    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            auth.logout()
            onDone()
        }
    }

    /**
     * Clears both message and error together.
     */
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }

    /**
     * Only Exception is caught; the error stays in state until clearMessage or the next operation
     * resets it.
     */
    private fun run(block: suspend () -> Message?) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                val msg = block()
                _state.update { it.copy(busy = false, message = msg) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
