/*
 * Builds the navigation destination bodies for three kinds of vault items (ids, logins and cards),
 * each with an optional string "id" argument and four transitions. Each content function reads
 * "id" from the back stack entry, URI-decodes it, finds the matching item in the current vault
 * state and chooses a screen to show. Entering and pop-exiting use shared detail animations, while
 * the screen underneath neither animates out nor animates back in. The lookups read vault.value
 * during composition, so a change to the vault State recomposes the open destination.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.savedstate.read

// Navigation detail routes for IDs, logins and cards, with their argument builders and
// transitions. Members declared elsewhere in the file that these use:
//   private fun toTab(navController: NavHostController, categoryKey: String)
//   private fun PlaceholderScreen(onBack: () -> Unit)
@Composable
private fun AnimatedContentScope.idDetailContent(
    navController: NavHostController,
    vault: State<VaultData>,
    backStackEntry: NavBackStackEntry,
) {
    // A missing argument is replaced with a blank string before decoding, so the lookup below
    // always runs, unlike the login and card versions, which skip it.
    val idArg = uriDecode(backStackEntry.arguments?.read { getStringOrNull("id") } ?: "")
    val item = vault.value.ids.firstOrNull { it.id == idArg }
    if (item != null) {
        // The remember keyed on navController keeps one lambda instance across recompositions, and
        // the trailing Unit turns popBackStack's Boolean result into the () -> Unit that the
        // callback expects.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // This lambda is also keyed on item, so the edit route follows the current item's id after
        // the vault changes.
        val onEdit = remember(navController, item) { { navController.navigate(Routes.idForm(item.id)); Unit } }
        IdDetailScreen(item = item, onBack = onBack, onEdit = onEdit)
    } else {
        // If no item matches, a placeholder is shown that offers only a way back.
        PlaceholderScreen(onBack = remember(navController) { { navController.popBackStack(); Unit } })
    }
}

/**
 * Setting nullable with a null default lets the route be opened without any id.
 */
private fun NavArgumentBuilder.idArgBuilder() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.idEnterTransition(): EnterTransition = detailEnterTransition()

/**
 * The covered screen stays still while the detail screen slides over it.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.idExitTransition() = ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.idPopEnterTransition() = EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.idPopExitTransition(): ExitTransition = detailPopExitTransition()

@Composable
private fun AnimatedContentScope.loginDetailContent(
    navController: NavHostController,
    vault: State<VaultData>,
    backStackEntry: NavBackStackEntry,
) {
    // The result is null when the argument is absent, and decoding runs only on a value that is
    // present.
    val idArg = backStackEntry.arguments?.read { getStringOrNull("id") }?.let { uriDecode(it) }
    // item is null both when there is no id and when no login matches it, and LoginForm gets null
    // in either case.
    val item = idArg?.let { id -> vault.value.logins.firstOrNull { it.id == id } }
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // Saving switches to the "logins" tab through toTab instead of popping the back stack.
    val onEdit = remember(navController) { { toTab(navController, "logins"); Unit } }
    LoginForm(item = item, onBack = onBack, onSave = onEdit)
}

private fun NavArgumentBuilder.loginArgBuilder() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.loginEnterTransition(): EnterTransition = detailEnterTransition()

private fun AnimatedContentTransitionScope<NavBackStackEntry>.loginExitTransition() = ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.loginPopEnterTransition() = EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.loginPopExitTransition(): ExitTransition = detailPopExitTransition()

@Composable
private fun AnimatedContentScope.cardDetailContent(
    navController: NavHostController,
    vault: State<VaultData>,
    backStackEntry: NavBackStackEntry,
) {
    val idArg = backStackEntry.arguments?.read { getStringOrNull("id") }?.let { uriDecode(it) }
    // As with logins, an absent or unmatched id gives CardForm a null item.
    val item = idArg?.let { id -> vault.value.cards.firstOrNull { it.id == id } }
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onEdit = remember(navController) { { toTab(navController, "cards"); Unit } }
    CardForm(item = item, onBack = onBack, onSave = onEdit)
}

private fun NavArgumentBuilder.cardArgBuilder() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.cardEnterTransition(): EnterTransition = detailEnterTransition()

private fun AnimatedContentTransitionScope<NavBackStackEntry>.cardExitTransition() = ExitTransition.None

/**
 * Returning to this screen from a pop shows it with no entering animation.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.cardPopEnterTransition() = EnterTransition.None
