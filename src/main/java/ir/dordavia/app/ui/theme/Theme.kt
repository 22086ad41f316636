package ir.dordavia.app.ui.theme

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

// The only color scheme. It maps the Dordavia tokens onto the system color
// roles (outline, scrim, surface-container tiers) so stock components take
// the tokens without overrides.
private val DordaviaDarkColors = darkColorScheme(
    primary = DordaviaColors.green,
    onPrimary = DordaviaColors.onGreen,
    primaryContainer = DordaviaColors.greenWash,
    onPrimaryContainer = DordaviaColors.greenBright,
    inversePrimary = DordaviaColors.greenEdge,
    secondary = DordaviaColors.cyan,
    onSecondary = DordaviaColors.onGreen,
    secondaryContainer = DordaviaColors.note,
    onSecondaryContainer = DordaviaColors.cyan,
    tertiary = DordaviaColors.violet,
    onTertiary = DordaviaColors.onGreen,
    background = DordaviaColors.bg,
    onBackground = DordaviaColors.text,
    surface = DordaviaColors.panel,
    onSurface = DordaviaColors.text,
    surfaceVariant = DordaviaColors.messageWell,
    onSurfaceVariant = DordaviaColors.muted,
    inverseSurface = DordaviaColors.surfaceTop,
    inverseOnSurface = DordaviaColors.bg,
    error = DordaviaColors.danger,
    onError = DordaviaColors.onGreen,
    errorContainer = DordaviaColors.danger.copy(alpha = 0.12f),
    onErrorContainer = DordaviaColors.dangerText,
    outline = DordaviaColors.line,
    outlineVariant = DordaviaColors.lineSoft,
    scrim = DordaviaColors.bg,
    surfaceContainer = DordaviaColors.surfaceMid,
    surfaceContainerHigh = DordaviaColors.surfaceHigh,
    surfaceContainerHighest = DordaviaColors.surfaceTop,
    surfaceContainerLow = DordaviaColors.surfaceLow,
    surfaceContainerLowest = DordaviaColors.bg,
)

/** Whether the system has animations turned off; provided by [DordaviaTheme]. */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** True when the animator duration scale is set to 0 in the system settings. */
fun readReducedMotion(context: Context): Boolean =
    try {
        // Only an exact 0 counts as reduced motion, so a scale of 0.5 still animates. A missing
        // setting reads as 1.0, which means animations stay on.
        Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f) == 0.0f
    } catch (e: Settings.SettingNotFoundException) {
        // If the setting can't be read, the flag falls back to false, so animations stay on rather
        // than being suppressed.
        false
    }

/**
 * Dordavia's theme root: the dark color scheme, forced RTL layout, the
 * reduced-motion flag and a uniform press response for every clickable.
 */
@Composable
fun DordaviaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The context is the remember key, so a system setting toggled while this composition is alive
    // is only seen once a new context arrives.
    val context = LocalContext.current
    // Re-read only when the context changes.
    val reducedMotion = remember(context) { readReducedMotion(context) }
    // LocalReducedMotion is a static local, so a new value recomposes the whole content tree. That
    // is acceptable because the value changes only with the context.
    CompositionLocalProvider(
        // Persian UI: layout direction is forced RTL regardless of device
        // locale.
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalReducedMotion provides reducedMotion,
        // Same green-halo ripple for every clickable.
        LocalIndication provides ripple(
            color = DordaviaColors.greenHalo,
        ),
    ) {
        // MaterialTheme sits inside the provider, so the content sees the RTL direction and motion
        // flag set above.
        MaterialTheme(
            colorScheme = DordaviaDarkColors,
            typography = DordaviaTypography,
            content = content,
        )
    }
}

/** Motion settings for the current composition, honoring reduced motion. */
@get:Composable
val Motion: MotionState
    get() = MotionState(!LocalReducedMotion.current)
