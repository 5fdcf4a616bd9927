/*
 * Shows the required personal-data consent and blocks continuing until its box is ticked. The
 * checkbox reads consentPdn from the shared view model state and writes changes back through
 * setConsentPdn, so the tick appears only after the state flow emits the new value. onNext is only
 * the caller's navigation; pressing continue stores nothing here.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.theme.Bg
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The required personal-data consent: kept in the session as soon as the box changes. */
@Composable
fun ConsentScreen(onNext: () -> Unit) {
    val vm = onboardingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()

    RwScreen(title = stringResource(R.string.onb_consent_title)) {
        Text(stringResource(R.string.onb_consent_text), style = MaterialTheme.typography.bodyMedium, color = Muted)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.onb_consent_link_privacy), color = Primary)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.onb_consent_link_consent), color = Primary)
        Spacer(Modifier.height(16.dp))
        // Vertically centred, so the checkbox lines up with the middle of its label even when the
        // label wraps.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = state.consentPdn,
                onCheckedChange = vm::setConsentPdn,
                colors = CheckboxDefaults.colors(checkedColor = Primary, checkmarkColor = Bg),
            )
            Text(stringResource(R.string.onb_consent_checkbox), style = MaterialTheme.typography.bodyMedium)
        }
        // The hint shows only while consent is missing and disappears the moment the box is
        // ticked.
        if (!state.consentPdn) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.onb_consent_required_hint), style = MaterialTheme.typography.bodySmall, color = Muted)
        }
        Spacer(Modifier.height(20.dp))
        // The same consentPdn flag gates the button, so the hint and the disabled state always
        // change together.
        PrimaryButton(stringResource(R.string.common_continue), onNext, enabled = state.consentPdn)
        Spacer(Modifier.height(16.dp))
    }
}
