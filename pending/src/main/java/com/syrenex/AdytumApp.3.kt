/*
 * Sets up three navigation destinations: the TOTP form, the note editor (keyed by a note id) and a
 * browse screen (keyed by a category). Each callback handed to a screen is built inside
 * remember(navController), so its identity stays stable across recompositions. Every screen action
 * ends in a navigate or popBackStack call. Animations depend on which routes the transition runs
 * between, such as overlay routes or the settings category.
 */
package com.syrenex

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.savedstate.read

// Registers the TOTP form, the note editor and the browse destinations.
// isOverlayRoute() is declared elsewhere in this file.
private fun NavGraphBuilder.browse(
    navController: NavHostController,
) {
    // No transitions are passed here, so this destination uses the navigation host's defaults;
    // back and dismiss both pop one entry off the stack.
    composable(route = "totp_form") {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onDismiss: () -> Unit = remember(navController) { { navController.popBackStack() } }
        TotpForm(onBack = onBack, onDismiss = onDismiss)
    }
    composable(
        route = "note_editor/{id}",
        arguments = listOf(navArgument("id") { type = NavType.StringType }),
        enterTransition = { detailEnterTransition() },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { detailPopExitTransition() },
    ) { backStackEntry ->
        val id = uriDecode(backStackEntry.arguments?.read { getStringOrNull("id") } ?: "")
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The id argument is URI-decoded before it reaches the editor, and the same route serves
        // both new and existing notes.
        NoteEditorScreen(noteId = id, onBack = onBack)
    }
    composable(
        route = "browse/{category}",
        arguments = listOf(navArgument("category") { type = NavType.StringType }),
        // The settings category slides in; no category fades; any other category uses the browse animation.
        enterTransition = {
            when (targetState.arguments?.read { getStringOrNull("category") }) {
                "settings" -> settingsEnterTransition()
                // A browse entry without a category fades in over 300 ms.
                null -> fadeIn(tween(300))
                else -> browseContentEnterTransition()
            }
        },
        exitTransition = {
            if (targetState.isOverlayRoute()) {
                // When the browse screen leads to an overlay route it runs no exit animation and
                // stays in place beneath the overlay; any other target fades it out over 300 ms.
                ExitTransition.None
            } else {
                fadeOut(tween(300))
            }
        },
        popEnterTransition = {
            if (initialState.isOverlayRoute()) {
                // This mirrors the exit case: coming back from an overlay needs no enter
                // animation, because the browse screen never animated away.
                EnterTransition.None
            } else {
                fadeIn(tween(300))
            }
        },
        popExitTransition = {
            if (initialState.arguments?.read { getStringOrNull("category") } == "settings") {
                // Only the settings category uses its own pop-exit animation; every other case
                // fades out over 300 ms.
                settingsPopExitTransition()
            } else {
                fadeOut(tween(300))
            }
        },
    ) { backStackEntry ->
        val category = backStackEntry.arguments?.read { getStringOrNull("category") }
        BrowseScreen(
            category = category,
            onHome = remember(navController) {
                {
                    // popUpTo("home") with inclusive = false removes every entry above home, and
                    // launchSingleTop reuses the existing home entry instead of stacking a second
                    // one.
                    navController.navigate("home") {
                        popUpTo("home") { inclusive = false }
                        launchSingleTop = true
                    }
                }
            },
            onOpenLogin = remember(navController) {
                { item: LoginItem -> navController.navigate(Routes.loginDetail(item.id)) }
            },
            onEditLogin = remember(navController) {
                { item: LoginItem -> navController.navigate(Routes.loginForm(item.id)) }
            },
            onOpenCard = remember(navController) {
                { item: CardItem -> navController.navigate(Routes.cardDetail(item.id)) }
            },
            onOpenId = remember(navController) {
                { item: IdItem -> navController.navigate(Routes.idDetail(item.id)) }
            },
            onOpenCategory = remember(navController) {
                { item: Category -> navController.navigate(Routes.categoryContents(item.name)) }
            },
            onAdd = remember(navController) {
                { browseTab: BrowseTab ->
                    when (browseTab) {
                        // The login, card and id forms are opened with no id argument, which is
                        // the creation path for those routes.
                        BrowseTab.Logins -> navController.navigate(Routes.loginForm())
                        BrowseTab.Cards -> navController.navigate(Routes.cardForm())
                        BrowseTab.Ids -> navController.navigate(Routes.idForm())
                        // The category and TOTP forms are reached by literal route strings, not
                        // Routes helpers.
                        BrowseTab.Categories -> navController.navigate("category_form")
                        // A new note gets a fresh id from newId() and opens in the same editor
                        // route used by onOpenNote for existing notes.
                        BrowseTab.Notes -> navController.navigate(Routes.noteEditor(newId()))
                        BrowseTab.Codes -> navController.navigate("totp_form")
                    }
                }
            },
            onOpenNote = remember(navController) {
                { noteId: String -> navController.navigate(Routes.noteEditor(noteId)) }
            },
        )
    }
}
