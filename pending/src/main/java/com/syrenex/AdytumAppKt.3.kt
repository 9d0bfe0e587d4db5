/*
 * Registers the login and card detail destinations on a navigation graph. Each one reads a
 * URI-encoded "id" argument, looks it up in the current vault state, and shows the matching detail
 * screen, or a placeholder when nothing matches. Both use the same transitions: the detail screen
 * animates in when opened and out when popped, and the screen beneath it does not animate.
 */
package com.syrenex

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.savedstate.read

private fun NavGraphBuilder.loginDetailDestination(
    navController: NavHostController,
    vault: State<VaultData>,
) {
    // Wraps popBackStack, which returns a Boolean, so the callback passed to screens returns Unit.
    val onBack = { navController.popBackStack(); Unit }
    composable(
        route = Routes.LoginDetail,
        arguments = listOf(navArgument("id") { type = NavType.StringType }),
        enterTransition = { detailEnterTransition() },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { detailPopExitTransition() },
    ) { entry ->
        val id = uriDecode(entry.arguments?.read { getStringOrNull("id") } ?: "")
        // Reading vault.value here means a vault change recomposes this entry and repeats the
        // lookup. An id that matches no login falls through to the placeholder.
        val login = vault.value.logins.firstOrNull { it.id == id }
        if (login != null) {
            LoginDetailScreen(
                login,
                onBack,
                // Opens the pre-filled edit form for this login.
                { navController.navigate(Routes.loginForm(login.id)) },
            )
        } else {
            // Shown when the id has no match, and it still lets the user go back.
            PlaceholderScreen(onBack = onBack)
        }
    }
}

private fun NavGraphBuilder.cardDetailDestination(
    navController: NavHostController,
    vault: State<VaultData>,
) {
    val onBack = { navController.popBackStack(); Unit }
    composable(
        route = Routes.CardDetail,
        arguments = listOf(navArgument("id") { type = NavType.StringType }),
        enterTransition = { detailEnterTransition() },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { detailPopExitTransition() },
    ) { entry ->
        val id = uriDecode(entry.arguments?.read { getStringOrNull("id") } ?: "")
        // Same exact-id lookup over cards, and the first match wins if ids repeat.
        val card = vault.value.cards.firstOrNull { it.id == id }
        if (card != null) {
            CardDetailScreen(
                card,
                onBack,
                // Opens the pre-filled edit form for this card.
                { navController.navigate(Routes.cardForm(card.id)) },
            )
        } else {
            PlaceholderScreen(onBack = onBack)
        }
    }
}
