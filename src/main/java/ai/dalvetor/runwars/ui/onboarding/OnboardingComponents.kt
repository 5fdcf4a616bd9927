/*
 * Holds the helpers the onboarding screens share: the view model lookup that ties them to one
 * state, a title-body-switch card and the common text field colors. Each screen calls
 * onboardingViewModel at its top, so values set on one screen are present on the next. The lookup
 * casts LocalActivity.current to ComponentActivity and throws when the composable is not hosted in
 * one. fieldColors sets only the text, border, cursor and label colors and leaves the rest at the
 * Material defaults.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.ui.common.Card
import ai.dalvetor.runwars.ui.theme.Bg
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.Surface2
import ai.dalvetor.runwars.ui.theme.TextColor
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel

/**
 * The one OnboardingViewModel of the Activity: every onboarding screen gets the same instance, so
 * the email typed on Email is the one Code verifies.
 */
@Composable
fun onboardingViewModel(): OnboardingViewModel =
    koinViewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity)

/** A card with a title, a muted body and a switch. */
@Composable
fun ToggleCard(
    title: String,
    body: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Column takes weight 1f, so it fills the width left after the spacer and the
            // switch; long titles or bodies wrap instead of pushing the switch off the card.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(body, style = MaterialTheme.typography.bodySmall, color = Muted)
            }
            Spacer(Modifier.width(12.dp))
            // The card holds no state: the switch shows whatever checked the caller passes and
            // only reports taps through onCheckedChange.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Bg,
                    checkedTrackColor = Primary,
                    uncheckedThumbColor = Muted,
                    uncheckedTrackColor = Surface2,
                ),
            )
        }
    }
}

/** Colors of the app's outlined text fields. */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextColor,
    unfocusedTextColor = TextColor,
    focusedBorderColor = Primary,
    unfocusedBorderColor = Surface2,
    cursorColor = Primary,
    focusedLabelColor = Primary,
    unfocusedLabelColor = Muted,
)
