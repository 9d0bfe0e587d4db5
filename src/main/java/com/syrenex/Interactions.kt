/*
 * Adds press and hover feedback to clickable Compose elements: a spring-animated scale, a
 * translucent onSurface tint or a container color blend, plus a hand pointer icon. Each helper
 * remembers its own MutableInteractionSource, reads pressed and hovered from it, and maps them to
 * a target value that animateFloatAsState springs toward with pressSpring. pressScale,
 * pressHighlight and PressScaleIconButton attach their own clickable with no indication. The three
 * PressScale buttons get their state from rememberPressScale, switch off the ripple, shrink to
 * PRESS_SCALE_WIDE on press and tint their container on hover through hoverColors.
 */
package com.syrenex

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

/**
 * Press scale for small targets, the default in pressScale and rememberPressScale: a tap shrinks
 * the element to 92% of its size.
 */
const val PRESS_SCALE = 0.92f

const val HOVER_SCALE = 1.04f

/**
 * Alpha multiplier for hover tints: at full hover the overlay or blend strength is 0.08.
 */
const val HOVER_TINT = 0.08f

/**
 * Milder press scale used by the three PressScale buttons, where 0.92 would move a wide button's
 * edges much further.
 */
const val PRESS_SCALE_WIDE = 0.97f

/**
 * Generic so one spring definition serves every animateFloatAsState here; only the stiffness is
 * set, so damping keeps the library default.
 */
private fun <T> pressSpring(): SpringSpec<T> = spring(stiffness = Spring.StiffnessMediumLow)

/**
 * When disabled, the modifier is returned unchanged, so the platform's default pointer icon stays;
 * overrideDescendants is passed straight to pointerHoverIcon.
 */
fun Modifier.handCursor(
    enabled: Boolean = true,
    overrideDescendants: Boolean = false,
): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand, overrideDescendants) else this

@Composable
fun Modifier.hoverTint(
    hovered: Boolean,
    shape: Shape,
): Modifier {
    // Animates from 0 to 1 rather than animating the color, so the final alpha is HOVER_TINT times
    // progress, e.g. 0.04 halfway through the spring.
    val tint by animateFloatAsState(
        targetValue = if (hovered) 1f else 0f,
        animationSpec = pressSpring(),
        label = "hoverTint",
    )
    return background(MaterialTheme.colorScheme.onSurface.copy(alpha = HOVER_TINT * tint), shape)
}

@Composable
fun Modifier.pressScale(
    enabled: Boolean = true,
    pressedScale: Float = PRESS_SCALE,
    hoverScale: Float = HOVER_SCALE,
    hoverShape: Shape? = null,
    onClick: () -> Unit,
): Modifier {
    // Remembered so the same source survives recomposition; a new one on each pass would lose the
    // pressed and hovered state read below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val hovered by source.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        targetValue =
            when {
                // Press wins over hover, so a hovered element that is pressed shrinks instead of
                // growing.
                pressed -> pressedScale
                // Growth on hover happens only when no hoverShape is given; with a shape the hover
                // feedback is the tint below, and the scale stays at 1.
                enabled && hovered && hoverShape == null -> hoverScale
                else -> 1f
            },
        animationSpec = pressSpring(),
        label = "pressScale",
    )
    return this
        .scale(scale)
        .then(
            if (hoverShape != null) {
                // Hover is gated by enabled here, so a disabled element shows no tint even while
                // the pointer is over it.
                Modifier.hoverTint(hovered = enabled && hovered, shape = hoverShape)
            } else {
                Modifier
            },
        ).clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        ).handCursor(enabled)
}

/**
 * Unlike pressScale, hover is not gated by enabled here, and no clickable is attached: the caller
 * must pass the state's interaction source to its own component so the flags ever change.
 */
@Composable
fun rememberPressScale(
    pressedScale: Float = PRESS_SCALE,
    hoverScale: Float = HOVER_SCALE,
): PressScaleState {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val hovered by source.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        targetValue =
            when {
                pressed -> pressedScale
                hovered -> hoverScale
                else -> 1f
            },
        animationSpec = pressSpring(),
        label = "pressScale",
    )
    return PressScaleState(source, scale, hovered)
}

@Composable
fun Modifier.pressHighlight(
    shape: Shape = RoundedCornerShape(16.dp),
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val hovered by source.collectIsHoveredAsState()
    // With the 0.06 factor below, a press gives alpha 0.06 and a hover 0.042.
    val tint by animateFloatAsState(
        // Hover shows a lighter tint (0.7) than a press (1.0).
        targetValue =
            when {
                pressed -> 1f
                enabled && hovered -> 0.7f
                else -> 0f
            },
        animationSpec = pressSpring(),
        label = "pressHighlight",
    )
    // Clipping first keeps the background tint inside the shape.
    return this
        .clip(shape)
        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f * tint))
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        ).handCursor(enabled)
}

/**
 * Hover feedback for Material buttons, which take colors rather than a modifier, so the tint is
 * folded into the container color.
 */
@Composable
private fun hoverColors(
    colors: ButtonColors,
    ps: PressScaleState,
    enabled: Boolean,
): ButtonColors {
    val tint by animateFloatAsState(
        targetValue = if (enabled && ps.hovered) 1f else 0f,
        animationSpec = pressSpring(),
        label = "hoverTint",
    )
    // Returns the caller's colors unchanged at rest and after the hover animation fully settles
    // back.
    if (tint == 0f) return colors
    val strength = HOVER_TINT * tint
    // Nearly transparent containers get a faint content-colored fill instead of a blend.
    return colors.copy(
        containerColor =
            if (colors.containerColor.alpha < 0.05f) {
                // Blending a transparent container would keep it nearly invisible, so the content
                // color itself is used at the tint strength, e.g. alpha 0.08 at full hover.
                colors.contentColor.copy(alpha = strength)
            } else {
                // Moves the container strength of the way toward the content color, e.g. 8% at
                // full hover.
                lerp(colors.containerColor, colors.contentColor, strength)
            },
    )
}

@Composable
fun PressScaleIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // A fixed 48 dp circle-tinted target; hover shows the circular tint instead of growth because
    // hoverShape is set.
    Box(
        modifier =
            modifier
                .size(48.dp)
                .pressScale(
                    enabled = enabled,
                    hoverShape = CircleShape,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Theme defaults except disabled colors: onSurface at 12% alpha for the container and 38% for the
 * content.
 */
@Composable
fun adytumButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(
        disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
    )

@Composable
fun adytumOutlinedButtonColors(contentColor: Color = MaterialTheme.colorScheme.primary): ButtonColors =
    ButtonDefaults.outlinedButtonColors(
        contentColor = contentColor,
        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
    )

/**
 * A 1 dp stroke in the outline color, or faint onSurface when disabled, matching the disabled
 * container alpha above.
 */
@Composable
fun adytumOutlinedButtonBorder(enabled: Boolean): BorderStroke =
    BorderStroke(
        1.dp,
        if (enabled) {
            MaterialTheme.colorScheme.outline
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
        },
    )

@Composable
fun PressScaleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = adytumButtonColors(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // hoverScale 1f means buttons never grow on hover; hover shows only through hoverColors.
    val ps = rememberPressScale(PRESS_SCALE_WIDE, hoverScale = 1f)
    // A null ripple configuration turns off the Material ripple so the scale and hover tint are
    // the only feedback.
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        // The button takes the remembered state's interaction source, so the scale and hover flag
        // follow this button's own presses and hovers.
        Button(
            onClick = onClick,
            modifier =
                modifier
                    .scale(ps.scale)
                    .handCursor(enabled),
            enabled = enabled,
            shape = shape,
            colors = hoverColors(colors, ps, enabled),
            border = border,
            contentPadding = contentPadding,
            interactionSource = ps.interaction,
            content = content,
        )
    }
}

@Composable
fun PressScaleTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val ps = rememberPressScale(PRESS_SCALE_WIDE, hoverScale = 1f)
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        TextButton(
            onClick = onClick,
            modifier =
                modifier
                    .scale(ps.scale)
                    .handCursor(enabled),
            enabled = enabled,
            colors = hoverColors(colors, ps, enabled),
            contentPadding = contentPadding,
            interactionSource = ps.interaction,
            content = content,
        )
    }
}

@Composable
fun PressScaleOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    colors: ButtonColors = adytumOutlinedButtonColors(),
    border: BorderStroke? = adytumOutlinedButtonBorder(enabled),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The default border is built from this call's enabled value, so it fades with the button
    // unless the caller supplies its own.
    val ps = rememberPressScale(PRESS_SCALE_WIDE, hoverScale = 1f)
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        OutlinedButton(
            onClick = onClick,
            modifier =
                modifier
                    .scale(ps.scale)
                    .handCursor(enabled),
            enabled = enabled,
            shape = shape,
            colors = hoverColors(colors, ps, enabled),
            border = border,
            contentPadding = contentPadding,
            interactionSource = ps.interaction,
            content = content,
        )
    }
}
