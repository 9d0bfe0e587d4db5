/*
 * Provides building blocks for the app's navigation shell: a blank screen with only a back button,
 * readers for the shell's observed Compose state, tab-switch navigation options, fade transitions,
 * and the bodies of the lock and onboarding destinations. The lock and onboarding destinations
 * both go to "home" and pop their own route, so once finished they drop out of the back stack.
 * Unlocking also re-syncs reminders from the vault's notes before navigating.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

@Composable
private fun PlaceholderScreen(onBack: () -> Unit) {
    // Fills the whole screen with the theme background so nothing underneath shows through; the
    // back button is the only content, placed top-left below the status bar.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Top back affordance.
        IconButton(
            onClick = onBack,
            modifier = Modifier.statusBarsPadding().padding(8.dp).align(Alignment.TopStart).handCursor(),
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}

// Current values of the app shell's observed state.
private fun vaultValue(vault: State<VaultData>) = vault.value
/**
 * Each reader returns State.value, so calling one during composition subscribes that composable to
 * recompose when the value changes.
 */
internal fun unlockedValue(unlocked: State<Boolean>) = unlocked.value
private fun userNameValue(userName: State<String>) = userName.value
private fun onboardingCompletedValue(onboardingCompleted: State<Boolean?>) = onboardingCompleted.value
private fun backStackEntryValue(backStackEntry: State<NavBackStackEntry?>) = backStackEntry.value
internal fun pendingNoteValue(pendingNote: State<String?>) = pendingNote.value

// Switching tabs pops back to Home (keeping it) and reuses a single top-level entry.
private fun NavOptionsBuilder.toTabOptions() {
    // For example, with a stack of home, A and B, switching to tab C pops back to home and pushes
    // C, leaving home and C; launchSingleTop prevents a second copy when C is already on top.
    popUpTo("home") { inclusive = false }
    launchSingleTop = true
}

/**
 * Fades take 300 ms, the same as the fade pair further down.
 */
private fun AnimatedContentTransitionScope<*>.enterFadeIn(): EnterTransition = fadeIn(tween(300))
private fun AnimatedContentTransitionScope<*>.exitFadeOut(): ExitTransition = fadeOut(tween(300))

@Composable
private fun AnimatedContentScope.lockDestination(
    platform: Platform,
    repository: VaultRepository,
    navController: NavHostController,
    sharedScope: SharedTransitionScope,
    entry: NavBackStackEntry,
) {
    // The shared transition scope and this AnimatedContentScope are passed through so the lock
    // screen can take part in shared-element animations.
    AdytumLockScreen(
        onUnlocked = {
            runCatching { platform.reminders.sync(repository.vault.value.notes) }
            navController.navigate("home") {
                // Pop the lock screen itself so back from Home can't return to it.
                popUpTo("lock") { inclusive = true }
            }
        },
        sharedScope,
        this,
    )
}

@Composable
private fun AnimatedContentScope.onboardingDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    OnboardingFlow(
        onFinished = {
            navController.navigate("home") {
                // Pop onboarding itself so back from Home can't return to it.
                popUpTo("onboarding") { inclusive = true }
            }
        },
    )
}

private fun AnimatedContentTransitionScope<*>.enterFadeInAgain(): EnterTransition = fadeIn(tween(300))
private fun AnimatedContentTransitionScope<*>.exitFadeOutAgain(): ExitTransition = fadeOut(tween(300))
/**
 * EnterTransition.None makes the destination appear at once, with no animation.
 */
private fun AnimatedContentTransitionScope<*>.noEnterTransition(): EnterTransition = EnterTransition.None
