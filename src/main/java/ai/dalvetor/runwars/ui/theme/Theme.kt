/*
 * Defines the app's dark visual theme for Compose: a fixed color palette, two variable-weight font
 * families, a type scale, corner shapes, and a helper that picks a district color. The palette
 * feeds a Material3 dark color scheme, and the fonts feed the typography. RunWarsTheme puts the
 * scheme, typography and shapes into MaterialTheme, so any composable inside it reads them from
 * there. There is no light scheme, so the system light/dark setting never changes these colors.
 * districtColor works outside the theme wrapper and falls back to palette colors.
 */
package ai.dalvetor.runwars.ui.theme

import ai.dalvetor.runwars.R
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Цвета ───────────────────────────────────────────────────────────────────
val Bg         = Color(0xFF0B0F14)
/**
 * Base panel tone, used for the scheme's surface, surfaceContainer and surfaceContainerLow slots.
 */
val Surface    = Color(0xFF121A24)
/**
 * Raised tone, used for every container slot, surfaceVariant and both outline slots, so outlines
 * are drawn in the same color as raised surfaces.
 */
val Surface2   = Color(0xFF1B2634)
/**
 * Foreground on background and surface; it also fills inverseSurface, with Bg as the text on it.
 */
val TextColor  = Color(0xFFF2F6FA)
/**
 * Secondary-text color for onSurfaceVariant; it is also what districtColor returns when no rule
 * matches.
 */
val Muted      = Color(0xFF8FA3B8)

// Основные акценты
val Primary    = Color(0xFFB6FF3B)   // неоновый зелёный
/**
 * Also the color districtColor gives Sovet districts, and the scheme's secondary slot.
 */
val Secondary  = Color(0xFF2EE6FF)   // циан

// Семантика
val Danger     = Color(0xFFFF3D7F)
/**
 * Fills the scheme's tertiary slot, and districtColor uses it for Oktyabr districts.
 */
val Warning    = Color(0xFFFFB020)
val Success    = Color(0xFF37E67A)

// Material3 ColorScheme
private val DarkColors = darkColorScheme(
    primary                 = Primary,
    onPrimary               = Bg,
    primaryContainer        = Surface2,
    onPrimaryContainer      = Primary,
    inversePrimary          = Primary,
    secondary               = Secondary,
    onSecondary             = Bg,
    secondaryContainer      = Surface2,
    onSecondaryContainer    = Secondary,
    tertiary                = Warning,
    onTertiary              = Bg,
    background              = Bg,
    onBackground            = TextColor,
    surface                 = Surface,
    onSurface               = TextColor,
    surfaceVariant          = Surface2,
    onSurfaceVariant        = Muted,
    inverseSurface          = TextColor,
    inverseOnSurface        = Bg,
    error                   = Danger,
    onError                 = Bg,
    errorContainer          = Surface2,
    onErrorContainer        = Danger,
    outline                 = Surface2,
    outlineVariant          = Surface2,
    scrim                   = Color.Black,
    surfaceContainer        = Surface,
    surfaceContainerHigh    = Surface2,
    surfaceContainerHighest = Surface2,
    surfaceContainerLow     = Surface,
    surfaceContainerLowest  = Bg,
)

// ─── Шрифты ──────────────────────────────────────────────────────────────────
val Unbounded = FontFamily(
    Font(R.font.unbounded_wght, FontWeight.Bold,  variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.unbounded_wght, FontWeight.Black, variationSettings = FontVariation.Settings(FontVariation.weight(900))),
)
/**
 * All four entries load one resource file and set its weight axis to the matching number, so
 * SemiBold renders at exactly 600. Unbounded, above, declares only 700 and 900, so styles that use
 * it should stay at Bold or Black.
 */
val Manrope = FontFamily(
    Font(R.font.manrope_wght, FontWeight.Normal,   variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.manrope_wght, FontWeight.Medium,   variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.manrope_wght, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.manrope_wght, FontWeight.Bold,     variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

// ─── Типографика ─────────────────────────────────────────────────────────────
val AppTypography = Typography(
    displayLarge   = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Black, fontSize = 48.sp, lineHeight = 52.sp, letterSpacing = (-1).sp),
    displayMedium  = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Black, fontSize = 36.sp, lineHeight = 40.sp),
    displaySmall   = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Bold,  fontSize = 28.sp, lineHeight = 32.sp),
    headlineLarge  = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Bold,  fontSize = 26.sp, lineHeight = 32.sp),
    headlineMedium = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Bold,  fontSize = 22.sp, lineHeight = 28.sp),
    headlineSmall  = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Bold,  fontSize = 18.sp, lineHeight = 24.sp),
    titleLarge     = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.Bold,  fontSize = 20.sp, lineHeight = 26.sp),
    titleMedium    = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.Bold,  fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall     = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    bodyLarge      = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium     = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall      = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge     = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.Bold,  fontSize = 15.sp, lineHeight = 20.sp),
    labelMedium    = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 16.sp),
    labelSmall     = TextStyle(fontFamily = Manrope,   fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 0.5.sp),
)

// Стиль для статистики — Unbounded Bold
val StatStyle = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 36.sp)

// ─── Формы ───────────────────────────────────────────────────────────────────
val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(16.dp),
    large      = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

// ─── Цвета районов ───────────────────────────────────────────────────────────
fun districtColor(hex: String?, name: String? = null): Color {
    // A null hex skips parsing. parseColor throws on text it cannot read, and runCatching swallows
    // that, so a value such as "xyz" falls through to name matching. On success, the return inside
    // the lambda exits districtColor directly with the parsed color, for example "#FF3D7F" gives
    // Danger's shade.
    hex?.let { runCatching { return Color(android.graphics.Color.parseColor(it)) } }
    // Цвет по названию района, если hex не задан или не разобран
    return when {
        // The name is lowercased, then checked for a Cyrillic prefix or a Latin substring.
        // Branches are tried in order and the first match wins, so "Советский" gives Secondary. A
        // null name makes every test compare null with true, which is false, so the result is
        // Muted.
        name?.lowercase()?.startsWith("совет") == true || name?.lowercase()?.contains("sovet") == true -> Secondary
        // The Latin check is a contains, not a prefix, so any name with "zhelez" anywhere in it
        // matches.
        name?.lowercase()?.startsWith("железн") == true || name?.lowercase()?.contains("zhelez") == true -> Danger
        // This is reached only if neither of the two rules above matched.
        name?.lowercase()?.startsWith("москов") == true || name?.lowercase()?.contains("moskov") == true -> Primary
        name?.lowercase()?.startsWith("октябр") == true || name?.lowercase()?.contains("oktyabr") == true -> Warning
        else -> Muted
    }
}

/**
 * Wrap the root content in this; composables outside it get MaterialTheme's default values instead
 * of this palette.
 */
@Composable
fun RunWarsTheme(content: @Composable () -> Unit) {
    // The fixed DarkColors is passed with no dynamic or wallpaper-based color, so the scheme is
    // the same on every device.
    MaterialTheme(
        colorScheme = DarkColors,
        typography  = AppTypography,
        shapes      = AppShapes,
        content     = content,
    )
}
