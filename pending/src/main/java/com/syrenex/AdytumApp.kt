/*
 * Picks what the whole app shows from three inputs: the onboarding preference, the repository's
 * unlocked flag and the user name flow. While the preference is loading, or while the vault is
 * locked after onboarding, a cover that swallows every touch fills the screen. On first run the
 * onboarding flow is shown instead. Otherwise a single NavHost starting at home holds the tab
 * roots and their sub-screens. toTab keeps tab switches from piling up on the back stack, and
 * isOverlayRoute sorts the current destination into sub-screens and tab roots by its route
 * pattern.
 */
package com.syrenex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/* ═══════════════════════════════════════════════════════════════════════════
 *  State shell — decides what the single Navigation host shows.
 *
 *  The locked / loading "cover" state shows a plain background (never a stale
 *  vault screen), then swaps to NavHost once the state resolves.
 *  Auth gates: onboarding -> unlock -> vault.
 * ═══════════════════════════════════════════════════════════════════════════ */

// A tab tap navigates to that tab's root, popping any sub-screens.
private fun NavHostController.toTab(categoryKey: String) {
    // popUpTo(HOME) is not inclusive, so it clears everything above home and keeps home, and Back
    // from any tab lands on home. launchSingleTop stops a second copy when the current tab is
    // tapped again. Example: the stack home → browse → login_detail becomes home → browse.
    navigate(Routes.browse(categoryKey)) {
        popUpTo(Routes.HOME)
        launchSingleTop = true
    }
}

// Routes that are shown above the tab roots (details, forms and settings sub-screens).
private fun NavBackStackEntry?.isOverlayRoute(): Boolean {
    // A null entry, or one with no route, counts as a tab root. Routes with arguments are matched
    // by prefix against the route pattern, while "sync" and "totp_form" take no arguments and are
    // compared exactly.
    val route = this?.destination?.route ?: return false
    return route.startsWith("login_detail") ||
        route.startsWith("card_detail") ||
        route.startsWith("id_detail") ||
        route.startsWith("detail/") ||
        route.startsWith("category/") ||
        route.startsWith("login_form") ||
        route.startsWith("card_form") ||
        route.startsWith("id_form") ||
        route.startsWith("category_form") ||
        route.startsWith("note_editor") ||
        route.startsWith("change_master") ||
        route == "sync" ||
        route.startsWith("about") ||
        route.startsWith("licenses") ||
        route == "totp_form"
}

/**
 * LocalPlatform and LocalVaultRepository are composition locals, so whoever calls this must
 * provide both.
 */
@Composable
fun AdytumApp() {
    val platform = LocalPlatform.current
    val nav = rememberNavController()
    val repository = LocalVaultRepository.current
    val vault by repository.vault.collectAsState()
    val unlocked by repository.unlocked.collectAsState()
    // remember is keyed on platform, so the name flow is built once per platform instance rather
    // than on every recomposition. The name reads "" until the flow first emits.
    val userName by remember(platform) { platform.settings.userName() }.collectAsState("")

    // tri-state: null = still loading the preference (don't flash onboarding),
    // false = first run, true = complete.
    val onboardingCompleted by produceState<Boolean?>(null, platform) {
        // produceState restarts this collection whenever platform changes, and the value stays
        // null until the first emission.
        platform.settings.onboardingCompleted().collect { value = it }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The order of these branches matters. The onboarding state is checked before the lock, so
        // a first run shows onboarding even while locked. The unlock check only applies once
        // onboarding reports true.
        when {
            // Preference still loading.
            onboardingCompleted == null -> LockedCover()
            onboardingCompleted == false -> OnboardingFlow(
                store = repository,
                scheme = platform.prefersDarkScheme,
                userName = userName,
                onNameChange = platform.settings::setUserName,
                onComplete = {
                    nav.navigate(Routes.HOME) {
                        // inclusive = true also removes the onboarding entry itself, so Back
                        // cannot return to it. nav is remembered outside this when, so the same
                        // controller is used by the NavHost branch.
                        popUpTo(Routes.ONBOARDING) { inclusive = true }
                    }
                },
            )
            // When locked, the NavHost leaves composition and the cover replaces it, so no vault
            // screen stays on display.
            !unlocked -> LockedCover()
            else -> NavHost(nav, startDestination = Routes.HOME) {
            // ── TAB ROOTS ──
            composable(Routes.HOME) { HomeScreen(nav, userName) }

            // Browse by record type: "t_card" selects credit cards, anything else logins.
            composable(
                route = Routes.BROWSE,
                arguments = listOf(navArgument("type") {
                    type = NavType.StringType
                    defaultValue = "t_login"
                    // Because the argument is nullable and has a default, a browse route with no
                    // type falls back to logins.
                    nullable = true
                }),
            ) { be ->
                val raw = be.arguments?.getString("type") ?: "t_login"
                // Only the exact string "t_card" selects cards. For example, "t_login", null or
                // any other value all map to LOGIN_TYPE_ID.
                val typeId = if (raw == "t_card") RecordType.CREDIT_CARD_TYPE_ID else RecordType.LOGIN_TYPE_ID
                // The folder key is derived from the resolved type id, not from the raw argument.
                BrowseScreen(nav, typeId, SystemCategories.folderKeyOf(typeId))
            }

            // ── VAULT ──
            composable(Routes.VAULT) { VaultRouteScreen(nav) }

            // ── LOG IN DETAIL sub-screen ──
            composable(Routes.LOGIN_DETAIL, arguments = listOf(navArgument("id") { type = NavType.StringType })) { be ->
                LoginDetailScreen(
                    nav = nav,
                    id = be.arguments?.getString("id").orEmpty(),
                )
            }

            // ── CARD DETAIL sub-screen ──
            composable(Routes.CARD_DETAIL, arguments = listOf(navArgument("id") { type = NavType.StringType })) { be ->
                CardDetailScreen(nav = nav, id = be.arguments?.getString("id").orEmpty())
            }

            // ── IDENTITY DETAIL sub-screen ──
            composable(Routes.ID_DETAIL, arguments = listOf(navArgument("id") { type = NavType.StringType })) { be ->
                IdDetailScreen(nav = nav, id = be.arguments?.getString("id").orEmpty())
            }

            // ── add/edit FORM routes ──
            composable(Routes.LOGIN_FORM, arguments = listOf(navArgument("id") {
                type = NavType.StringType
                nullable = true
                // The id is optional and defaults to "", and orEmpty also turns a null into "", so
                // the form always gets a non-null id. preferredStoreId is the primary local
                // store's id, or null when there is none.
                defaultValue = ""
            })) { be ->
                LoginFormScreen(nav, preferredStoreId = LocalVaultRepository.current.primaryLocal?.id, id = be.arguments?.getString("id").orEmpty())
            }
            composable(Routes.CARD_FORM, arguments = listOf(navArgument("id") {
                type = NavType.StringType
                // Same optional-id rule as the login form: with no id the form receives "".
                nullable = true
                defaultValue = ""
            })) { be ->
                CardFormScreen(nav, preferredStoreId = LocalVaultRepository.current.primaryLocal?.id, id = be.arguments?.getString("id").orEmpty())
            }
            composable(Routes.ID_FORM, arguments = listOf(navArgument("id") {
                type = NavType.StringType
                // Same optional-id rule, so the identity form never gets a null id.
                nullable = true
                defaultValue = ""
            })) { be ->
                IdentityFormScreen(nav, preferredStoreId = LocalVaultRepository.current.primaryLocal?.id, id = be.arguments?.getString("id").orEmpty())
            }
            // Secure note editor.
            composable(Routes.NOTE_EDITOR, arguments = listOf(navArgument("id") {
                // Unlike the forms, the note editor's id has no default, so the route needs one.
                type = NavType.StringType
            })) { be ->
                NoteEditorScreen(nav, id = be.arguments?.getString("id").orEmpty())
            }
            // This generic detail route also takes a required id and falls back to "" only if the
            // argument bundle is missing.
            composable(Routes.DETAIL, arguments = listOf(navArgument("id") { type = NavType.StringType })) { be ->
                DetailScreen(
                    nav = nav,
                    id = be.arguments?.getString("id").orEmpty(),
                )
            }

            // ── CATEGORY DETAIL — a user folder, by id ──
            composable(Routes.CATEGORY, arguments = listOf(navArgument("id") { type = NavType.StringType })) { be ->
                val catId = be.arguments?.getString("id").orEmpty()
                // The folder id comes straight from the route, with "" when absent.
                CategoryDetailScreen(
                    nav = nav,
                    categoryId = catId,
                )
            }

            // ── CATEGORY FORM (add / edit a user folder) ──
            composable(Routes.CATEGORY_FORM, arguments = listOf(navArgument("id") {
                type = NavType.StringType
                // The folder form shares the optional-id rule: the id defaults to "" when the
                // route has none.
                nullable = true
                defaultValue = ""
            })) { be ->
                CategoryFormScreen(nav, be.arguments?.getString("id").orEmpty())
            }

            // ── CHANGE MASTER PASSWORD sub-screen ──
            composable(Routes.CHANGE_MASTER) { ChangeMasterScreen(nav) }

            // ── SYNC sub-screen ──
            composable(Routes.SYNC) {
                // The sync screen gets only the controller, and its route is matched exactly by
                // isOverlayRoute.
                SyncScreen(
                    nav = nav,
                )
            }

            // ── TOTP FORM sub-screen ──
            composable(Routes.TOTP_FORM) {
                // The TOTP form route takes no arguments.
                TotpFormScreen(nav = nav)
            }

            // ── ABOUT sub-screen ──
            composable(Routes.ABOUT) {
                // About is a sub-screen and is matched by prefix in isOverlayRoute.
                AboutScreen(nav)
            }

            // ── LICENSES sub-screen ──
            composable(Routes.LICENSES) {
                // Licenses is reached as a sub-screen, like About.
                LicensesScreen(nav)
            }
        }
        }
    }
}

/**
 * The same cover is used both while the preference loads and while the vault is locked.
 */
@Composable
private fun LockedCover() {
    // A plain background, deliberately NOT a snapshot of the vault, with the
    // wordmark centred. It swallows every press so nothing below the cover
    // receives it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                // pointerInput is keyed on Unit, so this handler starts once and runs until the
                // cover leaves composition, which cancels the loop.
                awaitPointerEventScope {
                    while (true) {
                        // PointerEventPass.Initial reaches this parent before its children, so
                        // consuming every change here marks all touches as used before anything
                        // else can act on them.
                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) { AdytumWordmark() }
}
