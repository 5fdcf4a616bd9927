/*
 * Builds the intro purely from string resources; onStart is its only way out, and no data goes
 * with it.
 */
package ai.dalvetor.runwars.ui.onboarding

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.ui.common.PrimaryButton
import ai.dalvetor.runwars.ui.common.RwScreen
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The intro: what the game is, three features and a start button. Collects nothing. */
@Composable
fun WelcomeScreen(onStart: () -> Unit) {
    RwScreen(title = stringResource(R.string.onb_welcome_title)) {
        Text(stringResource(R.string.onb_welcome_subtitle), style = MaterialTheme.typography.titleLarge, color = Primary)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.onb_welcome_body), style = MaterialTheme.typography.bodyLarge, color = Muted)
        Spacer(Modifier.height(20.dp))
        // Adding a feature means adding its resource id to this list; each id becomes one bullet
        // row with 12 dp of padding below.
        listOf(R.string.onb_welcome_feature_1, R.string.onb_welcome_feature_2, R.string.onb_welcome_feature_3).forEach { res ->
            Row(Modifier.padding(bottom = 12.dp)) {
                // The bullet is a literal glyph in the primary color, kept apart by a 10 dp
                // spacer; a long feature text wraps within its own width beside the bullet, not
                // under it.
                Text("•", color = Primary, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(res), style = MaterialTheme.typography.bodyLarge)
            }
        }
        Spacer(Modifier.height(20.dp))
        // Always enabled, since nothing on this screen has to be filled in first.
        PrimaryButton(stringResource(R.string.onb_welcome_start), onStart)
        Spacer(Modifier.height(16.dp))
    }
}
