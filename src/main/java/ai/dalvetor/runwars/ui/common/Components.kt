/*
 * Shared Compose building blocks for the app's screens: a scaffolded screen, a card, three button
 * styles, an error banner, empty and loading placeholders, a section heading, stat tiles,
 * label/value rows, and a mapping from failures to display text. Each one draws its colours and
 * shapes from MaterialTheme or the app's theme constants, so screens get the same look without
 * repeating styling. None of them holds state beyond what Compose remembers, such as the scroll
 * position. The caller owns every callback, and a null callback hides the matching control.
 */
package ai.dalvetor.runwars.ui.common

import ai.dalvetor.runwars.R
import ai.dalvetor.runwars.data.api.ApiException
import ai.dalvetor.runwars.ui.theme.Bg
import ai.dalvetor.runwars.ui.theme.Danger
import ai.dalvetor.runwars.ui.theme.Muted
import ai.dalvetor.runwars.ui.theme.Primary
import ai.dalvetor.runwars.ui.theme.StatStyle
import ai.dalvetor.runwars.ui.theme.Surface2
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException

/**
 * A screen with a top bar (title, a back arrow when [onBack] is given, [actions]) over a column
 * body. The body scrolls unless [scrollable] is false; a screen that scrolls a list itself turns
 * scrolling off and passes its own padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RwScreen(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    scrollable: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Scaffold hands the top bar's space in as inner. That padding goes before verticalScroll so
    // the bar stays outside the scrolling area. contentPadding goes after it, so that padding sits
    // inside the scrolled content and moves with it.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(title, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                // Without onBack the navigation slot stays empty.
                navigationIcon = if (onBack != null) {
                    {
                        // In this branch onBack is known to be non-null, so it can be passed
                        // straight to the button.
                        IconButton(onClick = onBack) {
                            Icon(
                                painterResource(R.drawable.ic_arrow_back),
                                stringResource(R.string.common_back),
                            )
                        }
                    }
                } else {
                    {}
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(contentPadding),
            content = content,
        )
    }
}

/** A full-width rounded surface that stacks its content. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, and fillMaxWidth then fills whatever width those
    // constraints still allow.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The padding is inside the Surface, so the rounded background reaches the card's edges
        // while the content is inset by 16dp.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** The main action: a full-width filled button that shows progress instead of its label while [loading]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Loading also disables the button, so repeated taps cannot fire onClick again while work
    // runs. For example, enabled = true with loading = true gives a disabled button that shows the
    // spinner.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !loading,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(containerColor = Primary, contentColor = Bg),
    ) {
        if (loading) {
            // Inside a Button, LocalContentColor is the button's current content colour. Because
            // loading disables the button, the spinner takes the disabled content colour. At 20dp
            // it fits in the 52dp height, so swapping label and spinner does not resize the
            // button.
            CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** A full-width tonal button for the secondary actions. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Unlike PrimaryButton, this has no loading state, and it is 4dp shorter.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(containerColor = Surface2, contentColor = Primary),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** A text button in the danger colour, for destructive actions. */
@Composable
fun DangerTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The modifier is passed through unchanged, so this button keeps its natural width, unlike the
    // filled buttons.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.textButtonColors(contentColor = Danger),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * An error line with an optional Retry; with [onDismiss] a tap on the banner closes it. [onRetry]
 * is the last parameter, so a trailing lambda means retry.
 */
@Composable
fun ErrorBanner(
    message: String,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
) {
    // The label is read on every composition, even without onDismiss. It names the click action
    // for accessibility services.
    val close = stringResource(R.string.common_close)
    // The whole banner becomes clickable only when onDismiss is set. The Retry TextButton handles
    // its own click, so tapping Retry does not also dismiss.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onDismiss != null) Modifier.clickable(onClickLabel = close, onClick = onDismiss) else Modifier),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // The start gets 14dp before the text, while the end gets only 4dp, where the Retry button
        // sits.
        Row(
            Modifier.padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the width left over after Retry, so a long message wraps instead of
            // pushing the button off the row.
            Text(
                message,
                Modifier.weight(1f).padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (onRetry != null) {
                TextButton(onClick = onRetry) {
                    Text(stringResource(R.string.common_retry))
                }
            }
        }
    }
}

/** Centred muted text for an empty list. */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The Box fills the width so the text can be centred horizontally. The 48dp vertical padding
    // gives the empty state some height inside a list.
    Box(
        modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** A centred progress indicator. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    // The indicator takes no description parameter, so the loading text is attached through
    // semantics below.
    val loading = stringResource(R.string.common_loading)
    Box(
        modifier.fillMaxWidth().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.semantics { contentDescription = loading }, color = Primary)
    }
}

/** A small muted heading above a section. */
@Composable
fun SectionHeader(title: String) {
    // There is no modifier parameter, so every heading gets the same 20dp above and 8dp below.
    Text(
        title,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = Muted,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A tile with a muted label over a big value in [accent]. */
@Composable
fun StatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Unlike Card, the tile does not fill the width. Callers size it, for example with a weight in
    // a Row.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(label, color = Muted, style = MaterialTheme.typography.labelMedium)
            // maxLines = 1 keeps a long value on one line, so the tile keeps its height. The stat
            // style is copied with a 24sp size and 28sp line height.
            Text(value, color = accent, style = StatStyle.copy(fontSize = 24.sp, lineHeight = 28.sp), maxLines = 1)
        }
    }
}

/** A row with a muted label at the start and the value at the end. */
@Composable
fun KeyValueRow(label: String, value: String, valueColor: Color = MaterialTheme.colorScheme.onSurface) {
    // The label's weight(1f) pushes the value to the end of the row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Muted, style = MaterialTheme.typography.bodyMedium)
        // With an empty value, only the label is drawn, and the 12dp gap is left out.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(12.dp))
            Text(value, color = valueColor, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
        }
    }
}

/**
 * The text to show for a failure: a transport failure gives the network text, an IOException the
 * offline text, a server error its own message, anything else (or null) the generic text.
 */
@Composable
fun errorMessage(e: Throwable?): String = when {
    // The first matching branch wins, so an ApiException marked isNetwork gets the network text
    // even when it has a message. An ApiException with isNetwork false and the message "Cell
    // locked" shows "Cell locked"; with a blank message it falls through to the generic text, and
    // so does a null failure.
    e is ApiException && e.isNetwork -> stringResource(R.string.common_error_network)
    e is IOException -> stringResource(R.string.common_offline)
    e is ApiException && e.message.isNotBlank() -> e.message
    else -> stringResource(R.string.common_error_generic)
}
