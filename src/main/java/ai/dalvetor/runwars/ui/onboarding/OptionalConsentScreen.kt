/*
 * Lets the user set the two optional consents without blocking progress. Each ToggleCard shows a
 * flag from the shared view model state and writes changes back through its setter, so a switch
 * moves only after the state flow emits the new value.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.theme.Muted
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The optional consents: map visibility (on by default) and marketing (off), each kept at once. */
@Composable
fun OptionalConsentScreen(onNext: () -> Unit) {
    val vm = onboardingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()

    RwScreen(title = stringResource(R.string.onb_optional_title)) {
        Text(stringResource(R.string.onb_optional_body), style = MaterialTheme.typography.bodyMedium, color = Muted)
        Spacer(Modifier.height(16.dp))
        // Title and body are resolved here with stringResource, because ToggleCard takes plain
        // strings, not resource ids.
        ToggleCard(
            title = stringResource(R.string.onb_optional_map_title),
            body = stringResource(R.string.onb_optional_map_body),
            checked = state.consentMap,
            onCheckedChange = vm::setConsentMap,
        )
        Spacer(Modifier.height(8.dp))
        ToggleCard(
            title = stringResource(R.string.onb_optional_marketing_title),
            body = stringResource(R.string.onb_optional_marketing_body),
            checked = state.consentMarketing,
            onCheckedChange = vm::setConsentMarketing,
        )
        Spacer(Modifier.height(20.dp))
        // No enabled argument: continuing is always possible, whatever the two switches hold,
        // unlike on the required consent screen.
        PrimaryButton(stringResource(R.string.common_continue), onNext)
        Spacer(Modifier.height(16.dp))
    }
}
