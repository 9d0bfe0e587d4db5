/*
 * Registers the navigation destinations for the id form, the category form and a category's
 * contents screen. Each destination reads its string argument from the back stack entry and
 * URI-decodes it. The form destinations then look up the matching record in the current vault
 * snapshot. A missing or unmatched argument gives a null record, so the form opens without one.
 * Saving jumps to the matching tab, while cancel or back pops the stack.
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

// This file shows part 8 of the top-level functions of AdytumApp.kt. This part holds the
// routes for the id form, the category form and the category contents.
// Used here, declared in other parts:
//   private fun toTab(navController: NavHostController, categoryKey: String)
//   private fun vaultOf(vault: State<VaultData>): VaultData
private fun NavGraphBuilder.idRoutes(
    navController: NavHostController,
    vault: State<VaultData>,
) {
    composable(
        route = Routes.ID_FORM,
        arguments = listOf(navArgument("id") {
            // Because the id is nullable with a null default, this route can be opened without an
            // id, and the form then gets a null item.
            type = NavType.StringType; nullable = true; defaultValue = null
        }),
        enterTransition = { detailEnterTransition() },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { detailPopExitTransition() },
    ) { backStackEntry ->
        val id = backStackEntry.arguments?.read { getStringOrNull("id") }
            ?.let { uriDecode(it) }
        // When several ids share the same value, firstOrNull picks the earliest one in the list.
        IdForm(
            item = id?.let { i -> vaultOf(vault).ids.firstOrNull { it.id == i } },
            onCancel = { navController.popBackStack() },
            onSaved = { toTab(navController, "ids") },
        )
    }
}

private fun NavGraphBuilder.categoryRoutes(
    navController: NavHostController,
    vault: State<VaultData>,
) {
    composable(
        route = Routes.CATEGORY_FORM,
        arguments = listOf(navArgument("name") { type = NavType.StringType }),
        enterTransition = { detailEnterTransition() },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { detailPopExitTransition() },
    ) { backStackEntry ->
        val name = backStackEntry.arguments?.read { getStringOrNull("name") }
            ?.let { uriDecode(it) }
        // A name that matches no category gives null, which is the same result as a missing
        // argument.
        val category = name?.let { n -> vaultOf(vault).categories.firstOrNull { it.name == n } }
        CategoryForm(
            category = category,
            onCancel = { navController.popBackStack() },
            onSaved = { toTab(navController, "categories") },
        )
    }
    // Only the enter and pop-exit transitions are set here, so the other two fall back to the
    // NavHost defaults.
    composable(
        route = Routes.CATEGORY_CONTENTS,
        arguments = listOf(navArgument("name") { type = NavType.StringType }),
        enterTransition = { detailEnterTransition() },
        popExitTransition = { detailPopExitTransition() },
    ) { backStackEntry ->
        val name = uriDecode(
            backStackEntry.arguments?.read { getStringOrNull("name") } ?: ""
        )
        // Editing pushes the category form on top of this screen, so cancelling that form comes
        // back here.
        CategoryContentsScreen(
            name = name,
            onBack = { navController.popBackStack() },
            onEdit = { navController.navigate(Routes.categoryForm(name)) },
            onOpenLogin = { navController.navigate(Routes.loginDetail(it.id)) },
            onEditLogin = { navController.navigate(Routes.loginForm(it.id)) },
        )
    }
}
