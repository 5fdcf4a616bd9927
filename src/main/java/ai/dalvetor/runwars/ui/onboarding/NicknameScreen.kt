/*
 * Takes the public nickname and saves it through the shared view model before moving on. Input
 * goes to setNickname; nicknameValid, loading and error in the returned state control the button
 * and the banner, and saveNickname is handed onNext as its completion callback.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.ErrorBanner
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.common.errorMessage
import ai.dalvetor.runwars.ui.theme.Muted
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The public nickname, saved to the server; continue is offered only for one that fits the rule. */
@Composable
fun NicknameScreen(onNext: () -> Unit) {
    val vm = onboardingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()

    RwScreen(title = stringResource(R.string.onb_nick_title)) {
        Text(stringResource(R.string.onb_nick_body), style = MaterialTheme.typography.bodyMedium, color = Muted)
        Spacer(Modifier.height(16.dp))
        // The rule is constant supporting text; the field sets no isError, so a nickname that
        // breaks the rule shows only as a disabled button.
        OutlinedTextField(
            value = state.nickname,
            onValueChange = vm::setNickname,
            label = { Text(stringResource(R.string.onb_nick_hint)) },
            supportingText = { Text(stringResource(R.string.onb_nick_rule)) },
            singleLine = true,
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            ErrorBanner(message = errorMessage(it), onDismiss = vm::clearError)
        }
        Spacer(Modifier.height(20.dp))
        // Enabled only for a nickname that passes nicknameValid and while no save is running, so
        // one tap starts one save.
        PrimaryButton(
            text = stringResource(R.string.common_continue),
            onClick = { vm.saveNickname(onNext) },
            enabled = state.nicknameValid && !state.loading,
            loading = state.loading,
        )
        Spacer(Modifier.height(16.dp))
    }
}
