/*
 * Defines two parallel sets of fixed Compose colors, Latte and Espresso, with one value for each
 * role, named after Material 3 color-scheme slots such as surface containers, primary, on-primary
 * and error. Each value is a 32-bit ARGB literal whose top byte FF makes it fully opaque. The two
 * sets mirror each other role by role, so a role added to one set needs a matching entry in the
 * other.
 */
package com.syrenex.ui.theme

import androidx.compose.ui.graphics.Color

val LatteBackground = Color(0xFFF1E9DC)
val LatteSurface = Color(0xFFF8F2E9)
val LatteSurfaceVariant = Color(0xFFECE1D2)
val LatteSurfaceDim = Color(0xFFDDD3C4)
/**
 * Repeats LatteSurface's value, as LatteInverseOnSurface does too, so changing the surface tone
 * means editing all three.
 */
val LatteSurfaceBright = Color(0xFFF8F2E9)
val LatteSurfaceContainerLowest = Color(0xFFFFFCF7)
val LatteSurfaceContainerLow = Color(0xFFF2EBDF)
val LatteSurfaceContainer = Color(0xFFECE5D9)
val LatteSurfaceContainerHigh = Color(0xFFE7DFD3)
val LatteSurfaceContainerHighest = Color(0xFFE1D9CD)
val LatteOnBackground = Color(0xFF3F2E20)
val LatteOnSurfaceVariant = Color(0xFF806A55)
val LatteOutline = Color(0xFFAC9A85)
val LatteOutlineVariant = Color(0xFFD8CBB8)
val LattePrimary = Color(0xFFB07A45)
val LatteOnPrimary = Color(0xFFFFF7EE)
val LattePrimaryContainer = Color(0xFFF1DCC3)
val LatteOnPrimaryContainer = Color(0xFF3A2410)
val LatteSecondary = Color(0xFF8C6F57)
val LatteOnSecondary = Color(0xFFFFF7EE)
val LatteSecondaryContainer = Color(0xFFE9D9C6)
val LatteOnSecondaryContainer = Color(0xFF382617)
val LatteTertiary = Color(0xFF7C6A4C)
val LatteOnTertiary = Color(0xFFFFF7EE)
val LatteTertiaryContainer = Color(0xFFE7DBBF)
val LatteOnTertiaryContainer = Color(0xFF332A14)
val LatteInverseSurface = Color(0xFF362A20)
val LatteInverseOnSurface = Color(0xFFF8F2E9)
/**
 * Same value as EspressoPrimary, while EspressoInversePrimary holds LattePrimary's, so each set's
 * inverse primary is the other set's primary and the pairs must change together.
 */
val LatteInversePrimary = Color(0xFFCDA877)
val LatteError = Color(0xFF9C4A36)
val LatteOnError = Color(0xFFFFF7EE)
val LatteErrorContainer = Color(0xFFFFDAD4)
val LatteOnErrorContainer = Color(0xFF410001)

val EspressoBackground = Color(0xFF1E1611)
val EspressoSurface = Color(0xFF29201A)
val EspressoSurfaceVariant = Color(0xFF332720)
/**
 * Reuses EspressoBackground's value, just as EspressoInverseSurface below reuses
 * EspressoOnBackground's.
 */
val EspressoSurfaceDim = Color(0xFF1E1611)
val EspressoSurfaceBright = Color(0xFF453A32)
val EspressoSurfaceContainerLowest = Color(0xFF18110B)
val EspressoSurfaceContainerLow = Color(0xFF261D17)
val EspressoSurfaceContainer = Color(0xFF2A211B)
val EspressoSurfaceContainerHigh = Color(0xFF352B24)
val EspressoSurfaceContainerHighest = Color(0xFF40362E)
val EspressoOnBackground = Color(0xFFF0E6D6)
val EspressoOnSurfaceVariant = Color(0xFFBCA88E)
val EspressoOutline = Color(0xFF897A66)
val EspressoOutlineVariant = Color(0xFF4D4034)
val EspressoPrimary = Color(0xFFCDA877)
val EspressoOnPrimary = Color(0xFF241809)
val EspressoPrimaryContainer = Color(0xFF6B4A28)
/**
 * Equal to LattePrimaryContainer; the Espresso on-secondary and on-tertiary containers likewise
 * equal the Latte secondary and tertiary containers.
 */
val EspressoOnPrimaryContainer = Color(0xFFF1DCC3)
val EspressoSecondary = Color(0xFFD3BCA1)
val EspressoOnSecondary = Color(0xFF382617)
val EspressoSecondaryContainer = Color(0xFF4E3B2A)
val EspressoOnSecondaryContainer = Color(0xFFE9D9C6)
val EspressoTertiary = Color(0xFFCDBC97)
val EspressoOnTertiary = Color(0xFF332A14)
val EspressoTertiaryContainer = Color(0xFF4A3F28)
val EspressoOnTertiaryContainer = Color(0xFFE7DBBF)
val EspressoInverseSurface = Color(0xFFF0E6D6)
val EspressoInverseOnSurface = Color(0xFF29201A)
val EspressoInversePrimary = Color(0xFFB07A45)
val EspressoError = Color(0xFFD98E73)
val EspressoOnError = Color(0xFF690002)
val EspressoErrorContainer = Color(0xFF93000A)
/**
 * Equal to LatteErrorContainer, following the same pattern as the other Espresso on-container
 * colors.
 */
val EspressoOnErrorContainer = Color(0xFFFFDAD4)
