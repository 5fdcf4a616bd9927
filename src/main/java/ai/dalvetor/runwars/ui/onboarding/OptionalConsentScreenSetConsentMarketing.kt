package ai.dalvetor.runwars.ui.onboarding

/**
 * The cast throws unless given an OnboardingViewModel; the setter takes the toggle value.
 */
internal fun OptionalConsentScreenSetConsentMarketing(viewModel: Any): Function1<Boolean, Unit> =
    (viewModel as OnboardingViewModel)::setConsentMarketing
