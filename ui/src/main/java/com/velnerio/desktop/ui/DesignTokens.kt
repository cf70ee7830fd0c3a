package com.velnerio.desktop.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Material-3–compatible color scheme + shape scale for the Desktop module.
 * Every M3 ColorScheme role is mapped onto the [FlexColors] palette.
 */

// ─────────────────────────────────────────────────────────────────────────────
// CORNER / SHAPE SCALE
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Default shapes used in MaterialTheme. small is a pill (RoundedCornerShape(50)),
 * the other steps are fixed corner radii.
 */
val FlexShapes = Shapes(
    extraSmall  = RoundedCornerShape(14.dp),   // row items / list items
    small       = RoundedCornerShape(50),       // pill buttons, filter chips
    medium      = RoundedCornerShape(16.dp),    // filled rect buttons
    large       = RoundedCornerShape(20.dp),    // modal cards, bubbles
    extraLarge  = RoundedCornerShape(28.dp),    // large cards
)

// ─────────────────────────────────────────────────────────────────────────────
// COLOR SCHEME — Light variant
// ─────────────────────────────────────────────────────────────────────────────

val FlexLightColorScheme = lightColorScheme(
    // Primary = accent (blue)
    primary              = FlexColors.Blue500,
    onPrimary            = FlexColors.White,
    primaryContainer     = FlexColors.Blue50,
    onPrimaryContainer   = FlexColors.Blue600,
    inversePrimary       = FlexColors.Blue200,

    // Secondary = neutral greys
    secondary            = FlexColors.Grey700,
    onSecondary          = FlexColors.White,
    secondaryContainer   = FlexColors.Grey100,
    onSecondaryContainer = FlexColors.Grey800,

    // Tertiary = purple accent
    tertiary             = FlexColors.Purple500,
    onTertiary           = FlexColors.White,
    tertiaryContainer    = FlexColors.Purple50,
    onTertiaryContainer  = FlexColors.Purple600,

    // Surfaces
    background           = FlexColors.Grey100,
    onBackground         = FlexColors.Grey900,
    surface              = FlexColors.White,
    onSurface            = FlexColors.Grey900,
    surfaceVariant       = FlexColors.Grey100,
    onSurfaceVariant     = FlexColors.Grey600,
    surfaceTint          = FlexColors.White,
    inverseSurface       = FlexColors.Grey800,
    inverseOnSurface     = FlexColors.White,

    // Error
    error                = FlexColors.Red500,
    onError              = FlexColors.White,
    errorContainer       = FlexColors.Red50,
    onErrorContainer     = FlexColors.Red600,

    // Borders / dividers
    outline              = FlexColors.Grey300,
    outlineVariant       = FlexColors.Grey200,
    scrim                = Color.Black,

    // Surface containers
    surfaceBright           = FlexColors.White,
    surfaceContainer        = FlexColors.White,
    surfaceContainerHigh    = FlexColors.White,
    surfaceContainerHighest = FlexColors.Grey100,
    surfaceContainerLow     = FlexColors.White,
    surfaceContainerLowest  = FlexColors.White,
    surfaceDim              = FlexColors.Grey200,

    // Fixed roles
    primaryFixed            = FlexColors.Blue50,
    primaryFixedDim         = FlexColors.Blue200,
    onPrimaryFixed          = FlexColors.Grey900,
    onPrimaryFixedVariant   = FlexColors.Blue600,
    secondaryFixed          = FlexColors.Grey100,
    secondaryFixedDim       = FlexColors.Grey200,
    onSecondaryFixed        = FlexColors.Grey900,
    onSecondaryFixedVariant = FlexColors.Grey700,
    tertiaryFixed           = FlexColors.Purple50,
    tertiaryFixedDim        = FlexColors.Purple500,
    onTertiaryFixed         = FlexColors.Grey900,
    onTertiaryFixedVariant  = FlexColors.Purple600,
)
