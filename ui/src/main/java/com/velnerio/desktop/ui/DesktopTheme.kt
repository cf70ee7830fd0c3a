package com.velnerio.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Wires the M3 color scheme, shape scale, and the modular-scale typography
 * from DesignTokens.kt + Pretendard into a [MaterialTheme] wrapper.
 *
 * All typography roles are derived from [FlexTypeScale]: the scale holds type
 * size/weight/tracking/line-height, and the roles below only map which step a
 * given `MaterialTheme.typography.<role>` lookup resolves to.
 *
 * [withTabularNumbers] enables tabular figures; it is applied per call-site via
 * [copy], not baked into the shared TextStyles.
 */

// Resolved once — null falls back to the platform default family.
val AppFont by lazy { PretendardFont.load() ?: FontFamily.Default }

/**
 * Shared line-height config: [LineHeightStyle.Alignment.Center] centers each
 * line vertically within its line box, with no trimming.
 */
private val CenteredLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/** Tight negative tracking applied to large display/headline steps. */
private val TightTracking = (-0.02).em

/**
 * One step of the modular type scale: size, line-height, weight and whether it
 * uses tight tracking.
 */
class TypeStep(
    val size: Int,
    val lineHeight: Int,
    val weight: FontWeight,
    val tight: Boolean,
)

/**
 * The typography scale — every [MaterialTheme.typography] role resolves to one
 * of these steps.
 */
val FlexTypeScale: Map<String, TypeStep> = linkedMapOf(
    "displayLarge"     to TypeStep(size = 30, lineHeight = 40, weight = FontWeight.Bold, tight = true),
    "displayMedium"    to TypeStep(size = 28, lineHeight = 38, weight = FontWeight.Bold, tight = true),
    "displaySmall"     to TypeStep(size = 26, lineHeight = 36, weight = FontWeight.Bold, tight = true),
    "headlineLarge"    to TypeStep(size = 26, lineHeight = 36, weight = FontWeight.Bold, tight = true),
    "headlineMedium"   to TypeStep(size = 22, lineHeight = 30, weight = FontWeight.Bold, tight = true),
    "headlineSmall"    to TypeStep(size = 20, lineHeight = 28, weight = FontWeight.Bold, tight = true),
    "titleLarge"       to TypeStep(size = 20, lineHeight = 28, weight = FontWeight.Bold, tight = true),
    "titleMedium"      to TypeStep(size = 17, lineHeight = 24, weight = FontWeight.SemiBold, tight = false),
    "titleSmall"       to TypeStep(size = 15, lineHeight = 22, weight = FontWeight.SemiBold, tight = false),
    "bodyLarge"        to TypeStep(size = 16, lineHeight = 24, weight = FontWeight.Normal, tight = false),
    "bodyMedium"       to TypeStep(size = 15, lineHeight = 22, weight = FontWeight.Normal, tight = false),
    "bodySmall"        to TypeStep(size = 13, lineHeight = 18, weight = FontWeight.Normal, tight = false),
    "labelLarge"       to TypeStep(size = 14, lineHeight = 20, weight = FontWeight.SemiBold, tight = false),
    "labelMedium"      to TypeStep(size = 12, lineHeight = 16, weight = FontWeight.SemiBold, tight = false),
    "labelSmall"       to TypeStep(size = 11, lineHeight = 14, weight = FontWeight.Medium, tight = false),
)

/** Builds one [TextStyle] from a named [FlexTypeScale] step. */
private fun style(role: String, family: FontFamily): TextStyle {
    // getValue throws NoSuchElementException when the role string is not a key of FlexTypeScale,
    // so each name passed in from flexTypography must match a map key exactly, including case.
    // Renaming a key without updating its caller fails at the first theme composition, not at
    // compile time.
    val step = FlexTypeScale.getValue(role)
    // Tight tracking is in em, so it scales with font size. For displayLarge, 30sp × -0.02 gives
    // about -0.6sp, and for headlineSmall, 20sp × -0.02 gives about -0.4sp. Non-tight steps use a
    // flat 0.sp. Line height is an absolute sp value, not a multiplier, so bodyLarge gets 24sp
    // lines for 16sp text.
    return TextStyle(
        fontFamily = family,
        fontWeight = step.weight,
        fontSize = step.size.sp,
        lineHeight = step.lineHeight.sp,
        letterSpacing = if (step.tight) TightTracking else 0.sp,
        lineHeightStyle = CenteredLineHeight,
    )
}

/**
 * Maps every [androidx.compose.material3.Typography] role to the matching
 * [FlexTypeScale] step in [family].
 */
fun flexTypography(family: FontFamily) = androidx.compose.material3.Typography(
    displayLarge   = style("displayLarge", family),
    displayMedium  = style("displayMedium", family),
    displaySmall   = style("displaySmall", family),
    headlineLarge  = style("headlineLarge", family),
    headlineMedium = style("headlineMedium", family),
    headlineSmall  = style("headlineSmall", family),
    titleLarge     = style("titleLarge", family),
    titleMedium    = style("titleMedium", family),
    titleSmall     = style("titleSmall", family),
    bodyLarge      = style("bodyLarge", family),
    bodyMedium     = style("bodyMedium", family),
    bodySmall      = style("bodySmall", family),
    labelLarge     = style("labelLarge", family),
    labelMedium    = style("labelMedium", family),
    labelSmall     = style("labelSmall", family),
)

/**
 * Returns this style with OpenType tabular figures (`tnum`) enabled, so every
 * digit shares one advance width. Opt-in per call-site.
 */
fun TextStyle.withTabularNumbers(): TextStyle = copy(fontFeatureSettings = "tnum")

// ─────────────────────────────────────────────────────────────────────────────
// THEME COMPOSABLE
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Wraps content in the M3 color scheme, shape scale and typography.
 */
@Composable
fun FlexDesktopTheme(content: @Composable () -> Unit) {
    // The first read of AppFont here runs PretendardFont.load() once, and the lazy delegate keeps
    // that result for every later call. flexTypography is not wrapped in remember, so each
    // recomposition of FlexDesktopTheme builds a new Typography from the same cached family. The
    // color scheme and shapes are top-level vals and are always the same instances.
    MaterialTheme(
        colorScheme = FlexLightColorScheme,
        shapes      = FlexShapes,
        typography  = flexTypography(AppFont),
        content     = content,
    )
}
