package ai.dalvetor.runwars.ui.onboarding

/**
 * Any other view model type fails here with ClassCastException.
 */
internal fun CodeScreenClearError(viewModel: Any): Function0<Unit> =
    (viewModel as OnboardingViewModel)::clearError
