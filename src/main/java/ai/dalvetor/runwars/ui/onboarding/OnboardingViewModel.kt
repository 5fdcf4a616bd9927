/*
 * Holds the onboarding flow's state in one StateFlow, seeded once from the stored session, and
 * takes the user through consents, email-code sign-in, nickname and home district. Network actions
 * go through the private run helper, which launches a coroutine, toggles loading and stores any
 * thrown exception as the error, so each caller's callback fires only when its block finishes
 * without throwing. verify picks the next screen from the returned user and the stored permissions
 * flag, and completeOnboarding sets both done flags.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.data.api.CityDto
import ai.dalvetor.runwars.data.api.DistrictDto
import ai.dalvetor.runwars.data.api.PatchMeRequest
import ai.dalvetor.runwars.data.repo.AuthRepository
import ai.dalvetor.runwars.data.repo.CityRepository
import ai.dalvetor.runwars.data.repo.ProfileRepository
import ai.dalvetor.runwars.data.store.SessionStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val auth: AuthRepository,
    private val profile: ProfileRepository,
    private val city: CityRepository,
    private val session: SessionStore,
) : ViewModel() {

    /**
     * Immutable snapshot of every onboarding screen; the validity flags are recomputed on each
     * read, not stored.
     */
    data class State(
        // Consents
        val consentPdn: Boolean = false,
        val consentMap: Boolean = true,
        val consentMarketing: Boolean = false,
        // Email + code
        val email: String = "",
        val code: String = "",
        val codeSentAt: Long = 0L,
        // Nickname
        val nickname: String = "",
        val loading: Boolean = false,
        val error: Throwable? = null,
        // District
        val city: CityDto? = null,
        val districts: List<DistrictDto> = emptyList(),
        val selectedDistrictId: String? = null,
        val isNew: Boolean = false,
    ) {
        val emailValid: Boolean get() = EMAIL.matches(email.trim())
        /**
         * setCode already keeps only digits and at most six, so typing "12a345" stores "12345",
         * which stays invalid until a sixth digit arrives.
         */
        val codeValid:  Boolean get() = code.length == 6 && code.all { it.isDigit() }
        val nicknameValid: Boolean get() = NICKNAME.matches(nickname.trim())
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Reads only the first session value, so later session changes never reach the state; if the
     * user edits email or nickname before this finishes, the stored values overwrite those edits.
     */
    init {
        viewModelScope.launch {
            val s = session.session.first()
            _state.update {
                it.copy(
                    consentPdn       = s.consentPdn,
                    consentMap       = s.consentMap,
                    consentMarketing = s.consentMarketing,
                    email            = s.email ?: "",
                    nickname         = s.nickname ?: "",
                    selectedDistrictId = s.homeDistrictId,
                )
            }
        }
    }

    /* --- Consent mutators --- */
    fun setConsentPdn(value: Boolean)       { _state.update { it.copy(consentPdn = value) };       viewModelScope.launch { session.setConsents(pdn = value) } }
    /**
     * The state changes at once, while the session write runs in its own coroutine that nobody
     * awaits.
     */
    fun setConsentMap(value: Boolean)       { _state.update { it.copy(consentMap = value) };       viewModelScope.launch { session.setConsents(map = value) } }
    fun setConsentMarketing(value: Boolean) { _state.update { it.copy(consentMarketing = value) }; viewModelScope.launch { session.setConsents(marketing = value) } }

    /* --- Input mutators (editing clears the error) --- */
    fun setEmail(value: String) = _state.update { it.copy(email = value, error = null) }
    fun setCode(value: String)  = _state.update { it.copy(code = value.filter { c -> c.isDigit() }.take(6), error = null) }

    /**
     * The 20-character cap matches the upper bound of NICKNAME; trimming happens only when
     * validating and saving.
     */
    fun setNickname(value: String) = _state.update { it.copy(nickname = value.take(20), error = null) }

    fun selectDistrict(id: String) = _state.update { it.copy(selectedDistrictId = id) }

    fun clearError() = _state.update { it.copy(error = null) }

    /* --- Actions --- */
    fun requestCode(onSent: () -> Unit) = run {
        auth.requestCode(_state.value.email)
        // Clears any previously typed code and records when this code was sent.
        _state.update { it.copy(codeSentAt = System.currentTimeMillis(), code = "") }
        onSent()
    }

    /**
     * Runs inside run, so a failed verify sets the error and skips onVerified, while a failed
     * consent call is swallowed and does not stop the flow.
     */
    fun verify(docVersion: String, onVerified: (NextStep) -> Unit) = run {
        val s = _state.value
        val res = auth.verify(s.email, s.code)
        // Persist consents to backend; failures are ignored
        runCatching { profile.consent(kind = "pdn",            accepted = true,                       docVersion = docVersion) }
        runCatching { profile.consent(kind = "map_visibility", accepted = s.consentMap,              docVersion = docVersion) }
        runCatching { profile.consent(kind = "marketing",      accepted = s.consentMarketing,         docVersion = docVersion) }
        // Stored locally even when the backend consent call failed.
        session.setConsents(pdn = true)

        val isNew = res.isNew
        val nick  = res.user?.nickname ?: ""
        val hasDistrict = res.user?.homeDistrict?.id != null

        // Replaces the local nickname and district with the server's values, blank or null when
        // the user has none.
        _state.update { it.copy(isNew = isNew, nickname = nick, selectedDistrictId = res.user?.homeDistrict?.id) }

        val perms = session.current().permissionsDone

        // Checked in order: a user with a nickname but no district goes to DISTRICT, and a blank
        // nickname always goes to NICKNAME first.
        val next = when {
            nick.isBlank() -> NextStep.NICKNAME
            !hasDistrict   -> NextStep.DISTRICT
            !perms         -> NextStep.PERMISSIONS
            else           -> NextStep.MAIN
        }
        // Onboarding counts as done here only when no step is left.
        if (next == NextStep.MAIN) session.setOnboardingDone(true)
        onVerified(next)
    }

    fun saveNickname(onDone: () -> Unit) = run {
        val nick = _state.value.nickname.trim()
        profile.patch(PatchMeRequest(nickname = nick))
        onDone()
    }

    fun loadDistricts() {
        viewModelScope.launch {
            // load() gives null when neither the cache nor the network has the city; refresh()
            // then throws the network's error, which shows (with a retry) on the empty list.
            val r = runCatching { city.load() ?: city.refresh() }
            val c = r.getOrNull()
            // On failure the city becomes null, the district list empties and the error is set; on
            // success the error is cleared.
            _state.update { it.copy(city = c, districts = c?.districts ?: emptyList(), error = r.exceptionOrNull()) }
        }
    }

    fun saveDistrict(onDone: () -> Unit) = run {
        // With no district chosen, it returns without patching or calling onDone, though loading
        // still toggles.
        val id = _state.value.selectedDistrictId ?: return@run
        // The server is patched first, so a failed patch leaves the local home district unchanged.
        profile.patch(PatchMeRequest(homeDistrictId = id))
        session.setHomeDistrict(id)
        onDone()
    }

    /**
     * Does not go through run, so it sets no loading flag and puts no error into the state.
     */
    fun completeOnboarding(onDone: () -> Unit) {
        viewModelScope.launch {
            session.setPermissionsDone(true)
            session.setOnboardingDone(true)
            onDone()
        }
    }

    /* --- internals --- */
    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // Only Exception is caught; finally clears loading whether the block succeeded or
            // threw.
            try { block() } catch (e: Exception) {
                _state.update { it.copy(error = e) }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$")
        // Cyrillic, Latin, digits, underscore — 3..20.
        private val NICKNAME = Regex("^[A-Za-z0-9_\\p{IsCyrillic}]{3,20}$")
    }
}
