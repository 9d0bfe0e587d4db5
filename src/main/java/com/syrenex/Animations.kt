/*
 * Defines the app's shared motion specs as tweens, transitions and a shared-bounds modifier for
 * other composables to apply. The category tab morph is staggered by tile index, and the card and
 * nav content fades are timed from that same stagger so each fade lines up with its own tile's
 * morph. The wordmark modifier pairs two surfaces through one fixed shared key and does nothing
 * unless both animation scopes are present. The browse, settings and detail transitions are plain
 * slide and fade pairs that use one easing.
 */
package com.syrenex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/* Shared motion for the app: the category-tab bounds morph, the card and nav content fades, the
 * wordmark shared-element, and the browse, settings and detail screen transitions. */
const val SCREEN_FADE_DURATION = 300

/* One easing for the screen transitions. */
val EmphasizedEasing: Easing = FastOutSlowInEasing

// Category tab bounds morph, staggered per tile index.
private const val COLLAPSE_DURATION = 450       // a single tab's bounds morph
/**
 * Tile 3's morph starts at 3 * 45 = 135 ms, so a long row of tiles takes longer to settle than a
 * single morph.
 */
private const val COLLAPSE_STAGGER = 45         // delay step between neighbouring tiles
/**
 * Kept shorter than COLLAPSE_DURATION so that staggerEnd never falls before staggerStart for the
 * same tile.
 */
private const val DOCK_FADE = 130               // content fade duration

/**
 * Both surfaces of a tab must pass the same categoryKey, because only equal strings pair up as one
 * shared element.
 */
fun categorySharedKey(categoryKey: String) = "category-tab-$categoryKey"

// Each tile's bounds morph starts index * COLLAPSE_STAGGER after the first one.
fun categoryBoundsTransform(index: Int): BoundsTransform = BoundsTransform { _, _ ->
    tween(durationMillis = COLLAPSE_DURATION, delayMillis = index * COLLAPSE_STAGGER, easing = FastOutSlowInEasing)
}

// Start of a tile's morph.
private fun staggerStart(index: Int) = index * COLLAPSE_STAGGER

// Point where a fade of DOCK_FADE ends together with the tile's morph.
private fun staggerEnd(index: Int) = index * COLLAPSE_STAGGER + COLLAPSE_DURATION - DOCK_FADE

// The card's content fades in as its morph starts and fades out just as the morph finishes.
fun cardContentEnter(index: Int): EnterTransition =
    fadeIn(tween(DOCK_FADE, delayMillis = staggerStart(index), easing = FastOutSlowInEasing))

/**
 * For index 2 the fade starts at 90 + 450 - 130 = 410 ms and ends at 540 ms, exactly when that
 * tile's morph (90 + 450) finishes.
 */
fun cardContentExit(index: Int): ExitTransition =
    fadeOut(tween(DOCK_FADE, delayMillis = staggerEnd(index), easing = FastOutSlowInEasing))

// The nav content does the reverse: it fades in at the end of the morph and out at its start.
fun navContentEnter(index: Int): EnterTransition =
    fadeIn(tween(DOCK_FADE, delayMillis = staggerEnd(index), easing = FastOutSlowInEasing))

/**
 * Fades out during the first 130 ms of the tile's morph, so for index 0 it runs from 0 to 130 ms.
 */
fun navContentExit(index: Int): ExitTransition =
    fadeOut(tween(DOCK_FADE, delayMillis = staggerStart(index), easing = FastOutSlowInEasing))

/* The wordmark shared-element: both surfaces use WORDMARK_SHARED_KEY as their shared content key. */
private const val WORDMARK_DURATION = 420
/**
 * The same constant is used on every call, so every wordmark that composes this modifier takes
 * part in one shared element.
 */
private const val WORDMARK_SHARED_KEY = "adytum-wordmark"

// The wordmark shared-bounds modifier (no-op without both scopes).
@Composable
fun wordmarkSharedModifier(
    sharedTransitionScope: SharedTransitionScope?,
    animatedVisibilityScope: AnimatedVisibilityScope?
): Modifier {
    // A caller outside a shared transition gets a plain Modifier back and the wordmark still
    // renders, only without the morph.
    val sharedScope = sharedTransitionScope ?: return Modifier
    val visibilityScope = animatedVisibilityScope ?: return Modifier
    val sharedState = sharedScope.rememberSharedContentState(key = WORDMARK_SHARED_KEY)
    // One shared bounds tween, same duration + easing both ways.
    val wordmarkBoundsTransform = remember {
        // remember with no keys keeps one BoundsTransform instance across recompositions instead
        // of creating a new one each time.
        BoundsTransform { _, _ -> tween(durationMillis = WORDMARK_DURATION, easing = FastOutSlowInEasing) }
    }
    // sharedBounds is a member of SharedTransitionScope, so it can only be called inside this
    // receiver scope.
    return with(sharedScope) {
        Modifier.sharedBounds(
            sharedContentState = sharedState,
            animatedVisibilityScope = visibilityScope,
            boundsTransform = wordmarkBoundsTransform
        )
    }
}

/* The detail screen slides in from the bottom and closes back down. */
private const val DETAIL_SLIDE_DURATION = 520   // detail slide
/**
 * Shorter than the 520 ms slide, so the screen is fully opaque well before it stops moving in.
 */
private const val DETAIL_FADE_DURATION = 360
/**
 * On close the fade runs from 160 to 160 + 360 = 520 ms, ending together with the slide.
 */
private const val DETAIL_CLOSE_FADE_DELAY = 160 // fade-out pause on close

// The settings screen slides in from the side.
private const val SETTINGS_SLIDE_DURATION = 520
private const val SETTINGS_FADE_DURATION = 360
/**
 * Gives the same 160 + 360 = 520 ms alignment on close as the detail screen.
 */
private const val SETTINGS_CLOSE_FADE_DELAY = 160  // fade-out pause on close

/**
 * Browse content becomes visible only after 150 ms, once other motion has started.
 */
private const val BROWSE_CONTENT_FADE_DELAY = 150
/**
 * With the delay the fade ends at 150 + 300 = 450 ms.
 */
private const val BROWSE_CONTENT_FADE_DURATION = 300

fun browseContentEnterTransition() =
    fadeIn(tween(BROWSE_CONTENT_FADE_DURATION, delayMillis = BROWSE_CONTENT_FADE_DELAY, easing = EmphasizedEasing))

/**
 * The offset lambda returns the full width, so the screen starts one whole width off to the side
 * and slides in.
 */
fun settingsEnterTransition() =
    slideInHorizontally(tween(SETTINGS_SLIDE_DURATION, easing = EmphasizedEasing)) { w -> w } +
        fadeIn(tween(SETTINGS_FADE_DURATION, easing = EmphasizedEasing))

/**
 * Uses the same full-width offset as the enter transition, so the screen leaves toward the side it
 * came from.
 */
fun settingsPopExitTransition() =
    slideOutHorizontally(tween(SETTINGS_SLIDE_DURATION, easing = EmphasizedEasing)) { w -> w } +
        fadeOut(tween(SETTINGS_FADE_DURATION, delayMillis = SETTINGS_CLOSE_FADE_DELAY, easing = EmphasizedEasing))

/**
 * The offset equals the full height, so the screen starts just below the bottom edge.
 */
fun detailEnterTransition(): EnterTransition =
    slideInVertically(tween(DETAIL_SLIDE_DURATION, easing = EmphasizedEasing)) { h -> h } +
        fadeIn(tween(DETAIL_FADE_DURATION, easing = EmphasizedEasing))

/**
 * The screen slides back down by its full height and is fully transparent at 520 ms, as the slide
 * ends.
 */
fun detailPopExitTransition(): ExitTransition =
    slideOutVertically(tween(DETAIL_SLIDE_DURATION, easing = EmphasizedEasing)) { h -> h } +
        fadeOut(tween(DETAIL_FADE_DURATION, delayMillis = DETAIL_CLOSE_FADE_DELAY, easing = EmphasizedEasing))
