/*
 * Resolves a ThemeMode into a light-or-dark choice and picks one of two fixed Material 3 colour
 * schemes, both built once when the file loads. It tells the current platform which appearance is
 * active, then wraps the content in MaterialTheme with that scheme and the shared Typography. The
 * device's dark setting is read only when the mode is SYSTEM, so LIGHT and DARK ignore it.
 */
package com.syrenex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.syrenex.LocalPlatform

/**
 * Light scheme passed to lightColorScheme, so any slot not named here keeps that builder's
 * default. onSurface reuses the background's on-colour, so text looks the same on both, and
 * surfaceTint equals primary.
 */
private val LatteColorScheme = lightColorScheme(
    primary = LattePrimary,
    onPrimary = LatteOnPrimary,
    primaryContainer = LattePrimaryContainer,
    onPrimaryContainer = LatteOnPrimaryContainer,
    inversePrimary = LatteInversePrimary,
    secondary = LatteSecondary,
    onSecondary = LatteOnSecondary,
    secondaryContainer = LatteSecondaryContainer,
    onSecondaryContainer = LatteOnSecondaryContainer,
    tertiary = LatteTertiary,
    onTertiary = LatteOnTertiary,
    tertiaryContainer = LatteTertiaryContainer,
    onTertiaryContainer = LatteOnTertiaryContainer,
    background = LatteBackground,
    onBackground = LatteOnBackground,
    surface = LatteSurface,
    onSurface = LatteOnBackground,
    surfaceVariant = LatteSurfaceVariant,
    onSurfaceVariant = LatteOnSurfaceVariant,
    surfaceTint = LattePrimary,
    inverseSurface = LatteInverseSurface,
    inverseOnSurface = LatteInverseOnSurface,
    error = LatteError,
    onError = LatteOnError,
    errorContainer = LatteErrorContainer,
    onErrorContainer = LatteOnErrorContainer,
    outline = LatteOutline,
    outlineVariant = LatteOutlineVariant,
    surfaceBright = LatteSurfaceBright,
    surfaceContainer = LatteSurfaceContainer,
    surfaceContainerHigh = LatteSurfaceContainerHigh,
    surfaceContainerHighest = LatteSurfaceContainerHighest,
    surfaceContainerLow = LatteSurfaceContainerLow,
    surfaceContainerLowest = LatteSurfaceContainerLowest,
    surfaceDim = LatteSurfaceDim,
)

/**
 * Dark counterpart with the same slot layout as the light scheme, including onSurface taken from
 * the background's on-colour and surfaceTint set to primary, so switching modes swaps every listed
 * role together.
 */
private val EspressoColorScheme = darkColorScheme(
    primary = EspressoPrimary,
    onPrimary = EspressoOnPrimary,
    primaryContainer = EspressoPrimaryContainer,
    onPrimaryContainer = EspressoOnPrimaryContainer,
    inversePrimary = EspressoInversePrimary,
    secondary = EspressoSecondary,
    onSecondary = EspressoOnSecondary,
    secondaryContainer = EspressoSecondaryContainer,
    onSecondaryContainer = EspressoOnSecondaryContainer,
    tertiary = EspressoTertiary,
    onTertiary = EspressoOnTertiary,
    tertiaryContainer = EspressoTertiaryContainer,
    onTertiaryContainer = EspressoOnTertiaryContainer,
    background = EspressoBackground,
    onBackground = EspressoOnBackground,
    surface = EspressoSurface,
    onSurface = EspressoOnBackground,
    surfaceVariant = EspressoSurfaceVariant,
    onSurfaceVariant = EspressoOnSurfaceVariant,
    surfaceTint = EspressoPrimary,
    inverseSurface = EspressoInverseSurface,
    inverseOnSurface = EspressoInverseOnSurface,
    error = EspressoError,
    onError = EspressoOnError,
    errorContainer = EspressoErrorContainer,
    onErrorContainer = EspressoOnErrorContainer,
    outline = EspressoOutline,
    outlineVariant = EspressoOutlineVariant,
    surfaceBright = EspressoSurfaceBright,
    surfaceContainer = EspressoSurfaceContainer,
    surfaceContainerHigh = EspressoSurfaceContainerHigh,
    surfaceContainerHighest = EspressoSurfaceContainerHighest,
    surfaceContainerLow = EspressoSurfaceContainerLow,
    surfaceContainerLowest = EspressoSurfaceContainerLowest,
    surfaceDim = EspressoSurfaceDim,
)

@Composable
fun AdytumTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme is composable and is consulted only for SYSTEM, so the chosen scheme
    // follows the device setting whenever the theme recomposes.
    val darkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colorScheme = if (darkTheme) EspressoColorScheme else LatteColorScheme

    // Runs on every composition with the same resolved flag that chose the colours, so the system
    // bars stay in step with the scheme even when LIGHT or DARK overrides the device.
    LocalPlatform.current.SystemBarsAppearance(darkTheme)

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
