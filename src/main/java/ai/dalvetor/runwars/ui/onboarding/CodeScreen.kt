/*
 * Checks the emailed sign-in code through the shared onboarding view model and offers a new code
 * once a countdown runs out. Keystrokes go through setCode, and the state flow returns code,
 * codeValid, loading and error, which drive the field, the verify button and the banner. verify
 * gets the consent document version and onAuthenticated, through which the next step is reported.
 * The countdown is local state rebuilt from state.codeSentAt, so it stays correct after the screen
 * leaves and re-enters composition.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.ApiException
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/** A new code may be asked for this long after the last one was sent. */
private const val RESEND_AFTER_S = 60

/**
 * The 6-digit code from the email. A verified code leads to the first missing onboarding step
 * ([onAuthenticated]); [onBack] goes back to change the email.
 */
@Composable
fun CodeScreen(onAuthenticated: (NextStep) -> Unit, onBack: () -> Unit) {
    val vm = onboardingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // Read here because stringResource can only run during composition, not inside the onClick
    // lambda that passes it to verify.
    val docVersion = stringResource(R.string.onb_consent_doc_version)

    // Seconds until resend is offered, counted down from the time the code was sent.
    var resendIn by remember { mutableIntStateOf(0) }
    // Keyed on codeSentAt: when that timestamp changes, Compose cancels the running loop and
    // starts a fresh countdown from the new value.
    LaunchedEffect(state.codeSentAt) {
        val elapsed = ((System.currentTimeMillis() - state.codeSentAt) / 1000).toInt()
        // Sent 15 s ago gives 60 - 15 = 45; sent 90 s ago gives -30, clamped to 0, so resend shows
        // at once; a timestamp ahead of the clock is capped at 60.
        resendIn = (RESEND_AFTER_S - elapsed).coerceIn(0, RESEND_AFTER_S)
        while (resendIn > 0) {
            // Each decrement recomposes the countdown text; at 0 it is replaced by the resend
            // button.
            delay(1000)
            resendIn--
        }
    }

    RwScreen(title = stringResource(R.string.auth_code_title), onBack = onBack) {
        Text(stringResource(R.string.auth_code_sent, state.email), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.auth_code_body), style = MaterialTheme.typography.bodyMedium, color = Muted)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = state.code,
            onValueChange = vm::setCode,
            label = { Text(stringResource(R.string.auth_code_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            ErrorBanner(
                // The server answers a wrong or expired code with a client error (4xx).
                message = if (it is ApiException && it.status in 400..499) {
                    stringResource(R.string.auth_code_invalid)
                } else {
                    // Any other failure, including a non-API exception or a 5xx status, falls back
                    // to the shared message mapping.
                    errorMessage(it)
                },
                onDismiss = vm::clearError,
            )
        }
        Spacer(Modifier.height(20.dp))
        // Disabled while loading, so a second tap cannot start another check while one is running.
        PrimaryButton(
            text = stringResource(R.string.auth_code_verify),
            onClick = { vm.verify(docVersion, onAuthenticated) },
            enabled = state.codeValid && !state.loading,
            loading = state.loading,
        )
        Spacer(Modifier.height(8.dp))
        if (resendIn > 0) {
            Text(
                stringResource(R.string.auth_code_resend_in, resendIn),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // The empty callback keeps the user on this screen, while EmailScreen passes its
            // navigation to the same call; disabled while a request or verify is in flight.
            TextButton(onClick = { vm.requestCode {} }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.auth_code_resend))
            }
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.auth_change_email))
        }
        Spacer(Modifier.height(16.dp))
    }
}
