package ai.dalvetor.runwars.ui.onboarding

/**
 * Any other view model type throws ClassCastException here.
 */
internal fun NicknameScreenClearError(viewModel: Any): Function0<Unit> =
    (viewModel as OnboardingViewModel)::clearError
