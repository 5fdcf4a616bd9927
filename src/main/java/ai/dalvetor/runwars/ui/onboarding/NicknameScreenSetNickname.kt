package ai.dalvetor.runwars.ui.onboarding

/**
 * The cast throws unless given an OnboardingViewModel; the returned setter is bound to it.
 */
internal fun NicknameScreenSetNickname(viewModel: Any): Function1<String, Unit> =
    (viewModel as OnboardingViewModel)::setNickname
