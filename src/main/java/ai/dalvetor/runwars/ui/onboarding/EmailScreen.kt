/*
 * Collects the sign-in email and asks the shared view model to send a code to it. Each keystroke
 * goes through setEmail, and the returned state supplies emailValid, loading and error for the
 * field, the banner and the button. requestCode is handed onCodeSent as its completion callback,
 * which leads on to the code screen.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The email to send the sign-in code to; the code can be asked only for a valid address. */
@Composable
fun EmailScreen(onCodeSent: () -> Unit) {
    val vm = onboardingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // An empty field is not flagged; anything else that fails the email rule is.
    val invalid = state.email.isNotBlank() && !state.emailValid

    RwScreen(title = stringResource(R.string.auth_email_title)) {
        Text(stringResource(R.string.auth_email_body), style = MaterialTheme.typography.bodyMedium, color = Muted)
        Spacer(Modifier.height(16.dp))
        // isError and supportingText both follow invalid, and a whitespace-only entry counts as
        // blank, so it is not flagged either; passing null rather than an empty lambda leaves the
        // supporting line out entirely.
        OutlinedTextField(
            value = state.email,
            onValueChange = vm::setEmail,
            label = { Text(stringResource(R.string.auth_email_hint)) },
            isError = invalid,
            supportingText = if (invalid) {
                { Text(stringResource(R.string.auth_email_invalid)) }
            } else null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        // errorMessage maps the view model's last error to text; dismissing clears it from the
        // shared state, so it also goes away on the other screens that read state.error.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            ErrorBanner(message = errorMessage(it), onDismiss = vm::clearError)
        }
        Spacer(Modifier.height(20.dp))
        // Enabled only for an address that passes emailValid and while no request is in flight.
        PrimaryButton(
            text = stringResource(R.string.auth_email_send),
            onClick = { vm.requestCode(onCodeSent) },
            enabled = state.emailValid && !state.loading,
            loading = state.loading,
        )
        Spacer(Modifier.height(16.dp))
    }
}
