package ai.dalvetor.runwars.ui.onboarding

/**
 * Throws ClassCastException unless given an OnboardingViewModel; the setter takes the toggle
 * value.
 */
internal fun OptionalConsentScreenSetConsentMap(viewModel: Any): Function1<Boolean, Unit> =
    (viewModel as OnboardingViewModel)::setConsentMap
