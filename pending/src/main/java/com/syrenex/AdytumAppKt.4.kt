/*
 * Each route function draws one detail screen and turns its callbacks into NavHostController
 * calls. Back pops the top entry, About pushes "licenses", and a finished reset replaces the whole
 * stack with "onboarding". Every screen has four transition functions for the push enter, push
 * exit, pop enter and pop exit cases. They all follow one pattern: only the detail screen itself
 * animates, in when pushed and out when popped. A screen that gets covered or uncovered by another
 * one changes with no animation.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Enter and exit transitions and the composable route destinations for the
// change-password, sync, reset-vault, about and licenses screens.

@Composable
private fun changeMasterPasswordRoute(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    ChangeMasterPasswordScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun syncRoute(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    SyncScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun resetVaultRoute(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back and finish are separate callbacks. Back only leaves the screen, while finish rebuilds
    // navigation from onboarding.
    ResetVaultScreen(
        onBack = { navController.popBackStack() },
        onFinished = {
            // Drop the whole back stack and go to the onboarding route.
            navController.navigate("onboarding") {
                // With ID 0 and inclusive set, every entry is removed, including the start
                // destination. Onboarding then becomes the only entry, so pressing back there
                // leaves no earlier screen to return to.
                popUpTo(0) { inclusive = true }
            }
        },
    )
}

@Composable
private fun aboutRoute(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Licenses is pushed on top of About, so the popBackStack in licensesRoute returns to About
    // rather than further back.
    AboutScreen(
        onBack = { navController.popBackStack() },
        onLicenses = { navController.navigate("licenses") },
    )
}

@Composable
private fun licensesRoute(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    LicensesScreen(onBack = { navController.popBackStack() })
}

// Change master password: detail enter on push, detail exit on pop.
private fun changeMasterPasswordEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = detailEnterTransition()
/**
 * When another screen is pushed over this one, this screen stays still under the incoming screen's
 * own enter animation.
 */
private fun changeMasterPasswordExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
/**
 * When the screen above is popped, this one reappears without motion. Only the leaving screen
 * animates, through its pop exit.
 */
private fun changeMasterPasswordPopEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
/**
 * The pop exit comes from its own helper rather than from the enter one, so leaving by back can
 * look different from arriving.
 */
private fun changeMasterPasswordPopExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = detailPopExitTransition()

// Sync
private fun syncEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = detailEnterTransition()
private fun syncExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
private fun syncPopEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
private fun syncPopExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = detailPopExitTransition()

// Reset vault
private fun resetVaultEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = detailEnterTransition()
private fun resetVaultExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
private fun resetVaultPopEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
private fun resetVaultPopExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = detailPopExitTransition()

// About
private fun aboutEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = detailEnterTransition()
private fun aboutExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
private fun aboutPopEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
private fun aboutPopExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = detailPopExitTransition()

// Licenses
private fun licensesEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = detailEnterTransition()
private fun licensesExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
private fun licensesPopEnter(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
/**
 * Licenses uses the same four-case pattern as the other screens. Changing one screen's functions
 * alone would make it move differently from the rest.
 */
private fun licensesPopExit(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = detailPopExitTransition()
