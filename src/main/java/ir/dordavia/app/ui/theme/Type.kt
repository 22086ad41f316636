package ir.dordavia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import ir.dordavia.app.R

/**
 * Vazirmatn, a Persian typeface, bundled as font resources in four static
 * weights.
 */
val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

// Centers text inside the line box without trimming, so multi-line Persian
// keeps even vertical spacing.
private val PersianLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/** Weight for the headline and display tiers. */
private val HeadingWeight = FontWeight.Bold

/**
 * Type scale. Sizes and line heights are in sp; letter spacing is in sp and
 * kept 0 except for headlineLarge.
 */
val DordaviaTypography = Typography(
    // ── Display ──
    displayLarge = persianStyle(52, 68, HeadingWeight),
    displayMedium = persianStyle(42, 56, HeadingWeight),
    displaySmall = persianStyle(34, 48, HeadingWeight),

    // ── Headline ──
    headlineLarge = persianStyle(30, 42, HeadingWeight, -0.5),
    headlineMedium = persianStyle(26, 38, HeadingWeight),
    headlineSmall = persianStyle(22, 34, HeadingWeight),

    // ── Title ──
    titleLarge = persianStyle(20, 32, HeadingWeight),
    titleMedium = persianStyle(17, 28, HeadingWeight),
    titleSmall = persianStyle(15, 26, FontWeight.Medium),

    // ── Body ──
    bodyLarge = persianStyle(16, 30, FontWeight.Normal),
    bodyMedium = persianStyle(15, 28, FontWeight.Normal),
    bodySmall = persianStyle(13, 24, FontWeight.Normal),

    // ── Label ──
    labelLarge = persianStyle(15, 24, FontWeight.SemiBold),
    labelMedium = persianStyle(13, 20, FontWeight.Medium),
    labelSmall = persianStyle(11, 18, FontWeight.Medium),
)

/**
 * Long-form prose style for multi-paragraph reading (17sp / 41sp), kept
 * outside the M3 slot grid.
 */
val Prose = persianStyle(17, 41, FontWeight.Normal)

/**
 * Builds every slot and Prose from Vazirmatn and PersianLineHeight, so changing either one changes
 * all tiers at once. Whole sp sizes are taken as Ints. Letter spacing is a Double so negative
 * fractions fit. For example, headlineLarge's (30, 42, Bold, -0.5) gives 30sp text on a 42sp line
 * (1.4×) with -0.5sp tracking. bodyLarge's (16, 30) is looser, at about 1.9×.
 */
private fun persianStyle(
    sizeSp: Int,
    lineHeightSp: Int,
    weight: FontWeight,
    letterSpacingSp: Double = 0.0,
) = TextStyle(
    fontFamily = Vazirmatn,
    fontSize = sizeSp.sp,
    lineHeight = lineHeightSp.sp,
    lineHeightStyle = PersianLineHeight,
    fontWeight = weight,
    letterSpacing = letterSpacingSp.sp,
)
