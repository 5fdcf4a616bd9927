package ai.dalvetor.runwars.ui.onboarding

/**
 * Throws ClassCastException unless given an OnboardingViewModel; the reference stays bound to it.
 */
internal fun CodeScreenSetCode(viewModel: Any): Function1<String, Unit> =
    (viewModel as OnboardingViewModel)::setCode
