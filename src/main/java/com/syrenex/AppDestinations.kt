/*
 * Registers the home destination, the browse-or-settings body, the login and card detail
 * destinations and the settings pages (change password, sync, reset vault, about, licenses) in the
 * Compose navigation graph, and turns each screen action into a navigate call built from the Routes
 * helpers. Each home callback is remembered and keyed on the NavHostController, so HomeScreen
 * receives the same lambda instances across recompositions. Every settings page has four
 * transition functions: only the page itself animates, in when pushed and out when popped.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.savedstate.read

// Home route: wires the navigation callbacks into the home screen.
@OptIn(ExperimentalSharedTransitionApi::class)
internal fun NavGraphBuilder.homeRoute(
    sharedScope: SharedTransitionScope,
    navController: NavHostController,
    userNameState: State<String>
) {
    composable(Routes.HOME) { backStackEntry ->
        val visibilityScope: AnimatedVisibilityScope = this@composable
        // Reading value during composition subscribes this destination to the State, so a changed
        // name recomposes the home screen.
        val userName = userNameState.value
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

// Category destination: the "settings" category opens the settings screen, any other
// category (or a missing one) opens the browse screen for it.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun AnimatedContentScope.browseOrSettings(
    navController: NavHostController,
    sharedScope: SharedTransitionScope,
    backStackEntry: NavBackStackEntry
) {
    // A null arguments bundle and an absent key both end up as the same empty string, so
    // BrowseScreen never receives null.
    val category = backStackEntry.arguments?.read { getStringOrNull("category") } ?: ""
    // The comparison is exact and case-sensitive, so "Settings" or " settings" takes the browse
    // branch.
    if (category == "settings") {
        // The callbacks are passed by position: the first pops one back-stack entry and the other
        // four push fixed routes. Their order must match SettingsScreen's parameter order.
        SettingsScreen(
            { navController.popBackStack() },
            { navController.navigate("change_master") },
            { navController.navigate("about") },
            { navController.navigate("reset_vault") },
            { navController.navigate("sync") }
        )
    } else {
        BrowseScreen(
            category,
            {
                // The NavOptionsBuilder for this "home" navigation is handed as this to
                // popToHome, which sets the options.
                navController.navigate("home") {
                    popToHome(this)
                }
            },
            { openLoginDetail(navController, it) },
            { openLoginForm(navController, it) },
            { openCardDetail(navController, it) },
            { openIdDetail(navController, it) },
            { openCategoryContents(navController, it) },
            { openNewItemForm(navController, it) },
            { openNoteEditor(navController, it) },
            sharedScope,
            this
        )
    }
}

// The browse screen's callbacks.
// popUpTo("home") with inclusive = false removes every entry above home, and launchSingleTop
// reuses the existing home entry instead of stacking a second one.
private fun popToHome(options: NavOptionsBuilder) {
    options.popUpTo("home") { inclusive = false }
    options.launchSingleTop = true
}

private fun openLoginDetail(navController: NavHostController, item: LoginItem) =
    navController.navigate(Routes.loginDetail(item.id))

private fun openLoginForm(navController: NavHostController, item: LoginItem) =
    navController.navigate(Routes.loginForm(item.id))

private fun openCardDetail(navController: NavHostController, item: CardItem) =
    navController.navigate(Routes.cardDetail(item.id))

private fun openIdDetail(navController: NavHostController, item: IdItem) =
    navController.navigate(Routes.idDetail(item.id))

private fun openCategoryContents(navController: NavHostController, item: Category) =
    navController.navigate(Routes.categoryContents(item.name))

private fun openNewItemForm(navController: NavHostController, browseTab: BrowseTab) =
    when (browseTab) {
        // The login, card and id forms are opened with no id argument, which is the creation
        // path for those routes.
        BrowseTab.Logins -> navController.navigate(Routes.loginForm())
        BrowseTab.Cards -> navController.navigate(Routes.cardForm())
        BrowseTab.Ids -> navController.navigate(Routes.idForm())
        // The category and TOTP forms are reached by literal route strings, not Routes helpers.
        BrowseTab.Categories -> navController.navigate("category_form")
        // A new note gets a fresh id from newId() and opens in the same editor route used for
        // existing notes.
        BrowseTab.Notes -> navController.navigate(Routes.noteEditor(newId()))
        BrowseTab.Codes -> navController.navigate("totp_form")
    }

private fun openNoteEditor(navController: NavHostController, noteId: String) =
    navController.navigate(Routes.noteEditor(noteId))

/**
 * This declares "category" as a string so it matches the getStringOrNull read of the same key.
 */
internal fun NavArgumentBuilder.browseCategoryArg() {
    type = NavType.StringType
}

internal fun NavGraphBuilder.loginDetailDestination(
    navController: NavHostController,
    vault: State<VaultData?>,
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
        // Reading the vault here means a vault change recomposes this entry and repeats the
        // lookup. An id that matches no login falls through to the placeholder.
        val login = vaultValue(vault).logins.firstOrNull { it.id == id }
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

internal fun NavGraphBuilder.cardDetailDestination(
    navController: NavHostController,
    vault: State<VaultData?>,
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
        val card = vaultValue(vault).cards.firstOrNull { it.id == id }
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

// The change-password, sync, reset-vault, about and licenses pages.
internal fun NavGraphBuilder.settingsRoutes(navController: NavHostController) {
    composable(
        Routes.CHANGE_MASTER,
        enterTransition = { changeMasterPasswordEnter(this) },
        exitTransition = { changeMasterPasswordExit(this) },
        popEnterTransition = { changeMasterPasswordPopEnter(this) },
        popExitTransition = { changeMasterPasswordPopExit(this) },
    ) { changeMasterPasswordRoute(navController, this, it) }
    composable(
        Routes.SYNC,
        enterTransition = { syncEnter(this) },
        exitTransition = { syncExit(this) },
        popEnterTransition = { syncPopEnter(this) },
        popExitTransition = { syncPopExit(this) },
    ) { syncRoute(navController, this, it) }
    composable(
        Routes.RESET_VAULT,
        enterTransition = { resetVaultEnter(this) },
        exitTransition = { resetVaultExit(this) },
        popEnterTransition = { resetVaultPopEnter(this) },
        popExitTransition = { resetVaultPopExit(this) },
    ) { resetVaultRoute(navController, this, it) }
    composable(
        Routes.ABOUT,
        enterTransition = { aboutEnter(this) },
        exitTransition = { aboutExit(this) },
        popEnterTransition = { aboutPopEnter(this) },
        popExitTransition = { aboutPopExit(this) },
    ) { aboutRoute(navController, this, it) }
    composable(
        Routes.LICENSES,
        enterTransition = { licensesEnter(this) },
        exitTransition = { licensesExit(this) },
        popEnterTransition = { licensesPopEnter(this) },
        popExitTransition = { licensesPopExit(this) },
    ) { licensesRoute(navController, this, it) }
}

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
        onOpenLicenses = { navController.navigate("licenses") },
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
