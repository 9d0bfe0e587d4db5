/*
 * Defines the app's Material 3 type scale. All fifteen text roles are built through one helper, so
 * they share the platform's default family and differ only in weight, size, line height and letter
 * spacing.
 */
package com.syrenex.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.unit.sp

// The platform's default typeface, so no font is bundled.
private val Default: SystemFontFamily = FontFamily.Default

// Builds a style in the default family; size, line height and letter spacing are in sp.
private fun scaled(weight: FontWeight, size: Int, line: Int, spacing: Double = 0.0): TextStyle =
    TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = Default,
        letterSpacing = spacing.sp,
        lineHeight = line.sp,
    )

/**
 * Each call passes weight, size, line height and then optional spacing. For example, titleMedium
 * gets Medium weight, 15 sp text on a 22 sp line with 0.15 sp letter spacing, while roles that
 * omit spacing get 0 sp.
 */
val Typography = Typography(
    displayLarge = scaled(FontWeight.Normal, 51, 58, -0.25),
    displayMedium = scaled(FontWeight.Normal, 40, 47),
    displaySmall = scaled(FontWeight.Normal, 32, 40),
    headlineLarge = scaled(FontWeight.Normal, 29, 36),
    headlineMedium = scaled(FontWeight.Normal, 25, 32),
    headlineSmall = scaled(FontWeight.Normal, 22, 29),
    titleLarge = scaled(FontWeight.Normal, 20, 25),
    titleMedium = scaled(FontWeight.Medium, 15, 22, 0.15),
    titleSmall = scaled(FontWeight.Medium, 13, 18, 0.1),
    bodyLarge = scaled(FontWeight.Normal, 14, 22, 0.5),
    bodyMedium = scaled(FontWeight.Normal, 13, 18, 0.25),
    bodySmall = scaled(FontWeight.Normal, 11, 15, 0.4),
    labelLarge = scaled(FontWeight.Medium, 13, 18, 0.1),
    labelMedium = scaled(FontWeight.Medium, 11, 15, 0.5),
    labelSmall = scaled(FontWeight.Medium, 10, 14, 0.5),
)
