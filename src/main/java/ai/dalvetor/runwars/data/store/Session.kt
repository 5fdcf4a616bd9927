/*
 * Holds one immutable snapshot of everything SessionStore keeps: tokens and user identity,
 * onboarding and consent flags, map and locale preferences, push tokens, and privacy settings. The
 * defaults here match the ones SessionStore applies to absent keys, so an empty store maps to a
 * default Session.
 */
package ai.dalvetor.runwars.data.store

/** Persisted client session and onboarding state. */
data class Session(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userId: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val serverDeviceId: String? = null,
    val localDeviceId: String = "",
    // Onboarding progress
    val onboardingDone: Boolean = false,
    val consentPdn: Boolean = false,
    val consentMap: Boolean = true,
    val consentMarketing: Boolean = false,
    val homeDistrictId: String? = null,
    // Lightweight local prefs
    val world: String = "foot",
    val locale: String = "system",
    val layerMine: Boolean = true,
    val layerDistrict: Boolean = true,
    val layerArenas: Boolean = true,
    val layerHeat: Boolean = false,
    // Push provider and tokens
    val pushProvider: String? = null,
    val pushToken: String? = null,
    val pushRegisteredToken: String? = null,
    // Background pipeline state
    val permissionsDone: Boolean = false,
    val oemTipsSeen: Boolean = false,
    // Privacy
    val visibility: String = "all",
    val hideStartEndM: Int = 500,
    // Last ownership sync time
    val lastOwnershipSyncAt: Long = 0,
) {
    /**
     * Blank strings count as missing, and both the access token and the user id must be present.
     * The refresh token is not checked here.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank() && !userId.isNullOrBlank()
    val isReady: Boolean get() = isLoggedIn && onboardingDone
}
