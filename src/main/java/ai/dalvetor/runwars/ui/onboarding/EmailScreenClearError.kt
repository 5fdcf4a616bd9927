package ai.dalvetor.runwars.ui.onboarding

/**
 * Throws ClassCastException if the argument isn't an OnboardingViewModel.
 */
internal fun EmailScreenClearError(viewModel: Any): Function0<Unit> =
    (viewModel as OnboardingViewModel)::clearError
