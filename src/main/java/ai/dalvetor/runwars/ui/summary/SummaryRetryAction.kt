package ai.dalvetor.runwars.ui.summary

/**
 * Function object for callbacks; every invocation calls viewModel.retryUpload().
 */
internal class SummaryRetryAction(private val viewModel: SummaryViewModel) : (() -> Unit) {
    override fun invoke() { viewModel.retryUpload() }
}
