package ai.dalvetor.runwars.ui.onboarding

/** Where a successful code check leads: the first onboarding step still missing, or the main screen. */
enum class NextStep { NICKNAME, DISTRICT, PERMISSIONS, MAIN }
