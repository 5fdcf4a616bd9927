package ai.dalvetor.runwars.ui.summary

/**
 * Function object for callbacks; every invocation calls viewModel.load().
 */
internal class SummaryLoadAction(private val viewModel: SummaryViewModel) : (() -> Unit) {
    override fun invoke() { viewModel.load() }
}
