package ai.dalvetor.runwars.ui.onboarding

/**
 * The cast throws for non-onboarding view models; returns a reference bound to that instance.
 */
internal fun EmailScreenSetEmail(viewModel: Any): Function1<String, Unit> =
    (viewModel as OnboardingViewModel)::setEmail
