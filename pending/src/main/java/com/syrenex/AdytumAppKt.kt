/*
 * Registers the home destination in the Compose navigation graph and turns each home-screen action
 * into a navigate call built from the Routes helpers. It also defines small transition helpers for
 * detail screens. Each callback is remembered and keyed on the NavHostController, so HomeScreen
 * receives the same lambda instances across recompositions.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

// Home route: wires the navigation callbacks into the home screen.
private fun NavGraphBuilder.homeRoute(
    sharedScope: SharedTransitionScope,
    navController: NavHostController,
    userNameDelegate: State<String>
) {
    composable(Routes.HOME) { backStackEntry ->
        val visibilityScope: AnimatedVisibilityScope = this@composable
        // Reading value during composition subscribes this destination to the State, so a changed
        // name recomposes the home screen.
        val userName = userNameDelegate.value
        val onBrowse = remember(navController) { { category: String -> navController.navigate(Routes.browse(category)) } }
        val onCategoryContents = remember(navController) { { it: String -> navController.navigate(Routes.categoryContents(it)) } }
        val onLoginDetail = remember(navController) { { it: LoginItem -> navController.navigate(Routes.loginDetail(it.id)) } }
        val onLoginForm = remember(navController) { { it: LoginItem -> navController.navigate(Routes.loginForm(it.id)) } }
        val onCardDetail = remember(navController) { { it: CardItem -> navController.navigate(Routes.cardDetail(it.id)) } }
        val onIdDetail = remember(navController) { { it: IdItem -> navController.navigate(Routes.idDetail(it.id)) } }
        // Settings has no route of its own here; it opens the browse route with the fixed category
        // "settings".
        val onSettings = remember(navController) { { navController.navigate(Routes.browse("settings")) } }
        val onNotes = remember(navController) { { navController.navigate(Routes.NOTES) } }
        // Opens the notes list first so that back from the editor returns to it.
        val onNoteEditor = remember(navController) {
            { it: NoteItem ->
                navController.navigate(Routes.NOTES)
                navController.navigate(Routes.noteEditor(it.id))
            }
        }
        val onTotpCodes = remember(navController) { { navController.navigate(Routes.TOTP_CODES) } }
        // Arguments are positional and several share a type (onBrowse and onCategoryContents take
        // a String; onSettings, onNotes and onTotpCodes take nothing), so a wrong order still
        // compiles and silently swaps destinations.
        HomeScreen(
            sharedScope,
            visibilityScope,
            userName,
            onBrowse,
            onCategoryContents,
            onLoginDetail,
            onLoginForm,
            onCardDetail,
            onIdDetail,
            onSettings,
            onNotes,
            onNoteEditor,
            onTotpCodes,
        )
    }
}

/**
 * These are receiver-scoped so they can be passed where navigation expects transition lambdas; the
 * None variants turn animation off for that direction.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.detailEnter(): EnterTransition = detailEnterTransition()
private fun AnimatedContentTransitionScope<NavBackStackEntry>.noneExit(): ExitTransition = ExitTransition.None
private fun AnimatedContentTransitionScope<NavBackStackEntry>.noneEnter(): EnterTransition = EnterTransition.None
private fun AnimatedContentTransitionScope<NavBackStackEntry>.detailPopExit(): ExitTransition = detailPopExitTransition()
