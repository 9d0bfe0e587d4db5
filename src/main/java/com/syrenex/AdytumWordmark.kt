/*
 * Draws the app's brand mark from bundled resources: two private composables each build a one-face
 * font family, and the public wordmark stacks the localized app name, a primary-coloured bar and a
 * fixed subtitle, with text sizes supplied by the caller or left at their defaults.
 */
package com.syrenex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrenex.res.Res
import com.syrenex.res.app_name
import com.syrenex.res.cormorant_garamond_italic
import com.syrenex.res.marcellus_regular

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.stringResource

/**
 * The face is registered as italic, so the name's FontStyle.Italic request resolves to this file
 * within the family.
 */
@Composable
private fun cormorantGaramondItalic(): FontFamily =
    FontFamily(Font(Res.font.cormorant_garamond_italic, style = FontStyle.Italic))

/**
 * Both helpers are composable because the resource Font call loads its file inside composition.
 */
@Composable
private fun marcellus(): FontFamily =
    FontFamily(Font(Res.font.marcellus_regular))

/**
 * The Adytum brand mark: the app name in italic, a short accent rule,
 * and a letter-spaced "VAULT" subtitle, all centred in a column.
 */
@Composable
fun AdytumWordmark(
    modifier: Modifier = Modifier,
    nameSize: TextUnit = 52.sp,
    subtitleSize: TextUnit = 16.sp,
) {
    // The modifier from the caller goes on the column, so any size or placement the caller sets
    // frames all three elements together.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(Res.string.app_name),
            fontFamily = cormorantGaramondItalic(),
            fontStyle = FontStyle.Italic,
            fontSize = nameSize,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The two equal 10.dp gaps keep the accent bar midway between the name and the subtitle.
        Spacer(Modifier.height(10.dp))
        // A Spacer drawn with a background becomes a 56 by 2 dp bar, and its 1.dp corner radius is
        // half its height, which fully rounds both ends.
        Spacer(
            Modifier
                .width(56.dp)
                .height(2.dp)
                .background(
                    MaterialTheme.colorScheme.primary,
                    RoundedCornerShape(1.dp)
                )
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "VAULT",
            fontFamily = marcellus(),
            fontSize = subtitleSize,
            fontWeight = FontWeight.Medium,
            letterSpacing = 8.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            // Offsets the trailing letter spacing so the word looks centred
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
