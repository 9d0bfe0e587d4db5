/*
 * Picks what the whole app shows from three inputs: the onboarding preference, the repository's
 * unlocked flag and the user name flow. While the preference is loading a cover that swallows every
 * touch fills the screen. Otherwise a single NavHost starts at "onboarding" on first run and at
 * "lock" after that, and holds the tab roots and their sub-screens. While the vault is locked every
 * protected route is sent back to "lock"; a pending note open waits for the unlock. The vault also
 * locks after the auto-lock time without input and when the window is minimised. toTab keeps tab
 * switches from piling up on the back stack, and isOverlayRoute sorts the current destination into
 * sub-screens and tab roots by its route pattern. The destinations of the home route and of the
 * settings pages are registered in AppDestinations.kt.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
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
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.savedstate.read
import com.syrenex.res.Res
import com.syrenex.res.cd_back
import com.syrenex.sys.epochMillis
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/* ═══════════════════════════════════════════════════════════════════════════
 *  State shell — decides what the single Navigation host shows.
 *
 *  The loading "cover" state shows a plain background (never a stale vault
 *  screen), then swaps to NavHost once the state resolves.
 *  Auth gates: onboarding -> unlock -> vault.
 * ═══════════════════════════════════════════════════════════════════════════ */

// A tab tap navigates to that tab's root, popping any sub-screens.
internal fun toTab(navController: NavHostController, categoryKey: String) {
    // For example, the stack home → browse → login_detail becomes home → browse.
    navController.navigate(Routes.browse(categoryKey)) { toTabOptions() }
}

// Routes that are shown above the tab roots (details, forms and settings sub-screens).
internal fun NavBackStackEntry?.isOverlayRoute(): Boolean {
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
        route.startsWith("reset_vault") ||
        route == "sync" ||
        route.startsWith("about") ||
        route.startsWith("licenses") ||
        route == "totp_form"
}

/**
 * LocalPlatform and LocalVaultRepository are composition locals, so whoever calls this must
 * provide both.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun AdytumApp() {
    val platform = LocalPlatform.current
    val navController = rememberNavController()
    val repository = LocalVaultRepository.current
    val vault = repository.vault.collectAsState()
    val unlocked = repository.unlocked.collectAsState()
    // remember is keyed on platform, so the name flow is built once per platform instance rather
    // than on every recomposition. The name reads "" until the flow first emits.
    val userName = remember(platform) { platform.settings.userName() }.collectAsState("")

    // tri-state: null = still loading the preference (don't flash onboarding),
    // false = first run, true = complete.
    val onboardingCompleted = produceState<Boolean?>(null, platform) {
        platform.settings.onboardingCompleted().collect(OnboardingCompletedCollector(this))
    }
    val backStackEntry = navController.currentBackStackEntryAsState()
    val pendingNote = PendingNoteOpen.noteId.collectAsState()
    val lastInput = remember { longArrayOf(epochMillis()) }

    Surface(
        modifier = Modifier.fillMaxSize()
            // Every press and key counts as activity for the auto-lock; neither is consumed.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        lastInput[0] = epochMillis()
                    }
                }
            }
            .onPreviewKeyEvent { lastInput[0] = epochMillis(); false },
        color = MaterialTheme.colorScheme.background,
    ) {
        val completed = onboardingCompletedValue(onboardingCompleted)
        // Preference still loading.
        if (completed == null) {
            LockedCover()
            return@Surface
        }

        // This remember has no keys, so the start route is fixed at the first composition after
        // onboarding status arrives.
        val startDestination = remember { if (completed) Routes.LOCK else Routes.ONBOARDING }
        // The route is the pattern string, such as "login_detail/{id}", never the filled-in value.
        // It is null until the graph has a current entry, which keeps showLock false at that point.
        val currentRoute = backStackEntryValue(backStackEntry)?.destination?.route
        // Send any protected route back to the lock screen while the session is locked. Reset
        // locks the vault itself on its way to onboarding.
        val showLock = completed && !unlockedValue(unlocked) && currentRoute != null &&
            currentRoute != Routes.LOCK && currentRoute != Routes.ONBOARDING && currentRoute != Routes.RESET_VAULT
        LaunchedEffect(unlockedValue(unlocked), completed, currentRoute) {
            navigateToLock(showLock, navController)
        }
        // A pending note open is held while locked and opened once a real screen shows.
        LaunchedEffect(pendingNoteValue(pendingNote), unlockedValue(unlocked), currentRoute) {
            openPendingNote(currentRoute, navController, repository, pendingNote, unlocked)
        }
        AutoLock(platform, repository, unlockedValue(unlocked), lastInput)

        SharedTransitionLayout {
            val sharedScope = this
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = { enterFadeIn() },
                exitTransition = { exitFadeOut() },
            ) {
                composable(Routes.LOCK) { lockDestination(platform, repository, navController, sharedScope, it) }
                composable(Routes.ONBOARDING, enterTransition = { noEnterTransition() }) {
                    onboardingDestination(navController, it)
                }
                homeRoute(sharedScope, navController, userName)
                browse(navController, sharedScope)
                itemRoutes(navController, vault)
                idRoutes(navController, vault)
                categoryRoutes(navController, vault)
                loginDetailDestination(navController, vault)
                cardDetailDestination(navController, vault)
                settingsRoutes(navController)
            }
        }
        // Cover any protected route while the session is locked.
        if (showLock) LockedCover()
    }
}

/**
 * Locks the vault once [AutoLockTimeout] has passed since [lastInput] (IMMEDIATELY and NEVER run
 * no timer), and when the window is minimised unless the setting is NEVER.
 */
@Composable
private fun AutoLock(platform: Platform, repository: VaultRepository, unlocked: Boolean, lastInput: LongArray) {
    val timeout by remember(platform) { platform.settings.autoLockTimeout() }.collectAsState(null)
    val current by rememberUpdatedState(timeout)
    LaunchedEffect(unlocked, timeout) {
        val millis = timeout?.millis ?: return@LaunchedEffect
        if (!unlocked || millis == 0L || timeout == AutoLockTimeout.NEVER) return@LaunchedEffect
        lastInput[0] = maxOf(lastInput[0], epochMillis())
        while (true) {
            val wait = lastInput[0] + millis - epochMillis()
            if (wait <= 0) break
            delay(wait)
        }
        repository.lock()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, repository) {
        val observer = LifecycleEventObserver { _, event ->
            val t = current
            if (event == Lifecycle.Event.ON_STOP && t != null && t != AutoLockTimeout.NEVER) repository.lock()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LockFlowDisposable(lifecycleOwner, observer)
    }
}

/**
 * The same cover is used while the preference loads and while a locked route waits for the
 * redirect to "lock".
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
            .pointerInput(Unit, LockedCoverPointerHandler),
        contentAlignment = Alignment.Center,
    ) { AdytumWordmark() }
}

@Composable
internal fun PlaceholderScreen(onBack: () -> Unit) {
    // Fills the whole screen with the theme background so nothing underneath shows through; the
    // back button is the only content, placed top-left below the status bar.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Top back affordance.
        IconButton(
            onClick = onBack,
            modifier = Modifier.statusBarsPadding().padding(8.dp).align(Alignment.TopStart).handCursor(),
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.cd_back))
        }
    }
}

// Current values of the app shell's observed state. A locked repository may hold no vault, which
// reads as an empty one.
internal fun vaultValue(vault: State<VaultData?>) = vault.value ?: VaultData()
/**
 * Each reader returns State.value, so calling one during composition subscribes that composable to
 * recompose when the value changes.
 */
internal fun unlockedValue(unlocked: State<Boolean>) = unlocked.value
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
 * Fades take 300 ms.
 */
private fun AnimatedContentTransitionScope<*>.enterFadeIn(): EnterTransition = fadeIn(tween(SCREEN_FADE_DURATION))
private fun AnimatedContentTransitionScope<*>.exitFadeOut(): ExitTransition = fadeOut(tween(SCREEN_FADE_DURATION))
/**
 * EnterTransition.None makes the destination appear at once, with no animation.
 */
private fun AnimatedContentTransitionScope<*>.noEnterTransition(): EnterTransition = EnterTransition.None

@OptIn(ExperimentalSharedTransitionApi::class)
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
            runCatching { platform.reminders.sync(repository.vault.value?.notes.orEmpty()) }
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

// Registers the TOTP form, the note editor and the browse destinations.
@OptIn(ExperimentalSharedTransitionApi::class)
private fun NavGraphBuilder.browse(
    navController: NavHostController,
    sharedScope: SharedTransitionScope,
) {
    // No transitions are passed here, so this destination uses the navigation host's defaults;
    // back and dismiss both pop one entry off the stack.
    composable(route = "totp_form") {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onDismiss: () -> Unit = remember(navController) { { navController.popBackStack() } }
        TotpForm(onBack = onBack, onDismiss = onDismiss)
    }
    composable(
        route = Routes.NOTE_EDITOR,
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
        route = Routes.BROWSE,
        arguments = listOf(navArgument("category") { browseCategoryArg() }),
        // The settings category slides in; no category fades; any other category uses the browse animation.
        enterTransition = {
            when (targetState.arguments?.read { getStringOrNull("category") }) {
                "settings" -> settingsEnterTransition()
                // A browse entry without a category fades in over 300 ms.
                null -> fadeIn(tween(SCREEN_FADE_DURATION))
                else -> browseContentEnterTransition()
            }
        },
        exitTransition = {
            if (targetState.isOverlayRoute()) {
                // When the browse screen leads to an overlay route it runs no exit animation and
                // stays in place beneath the overlay; any other target fades it out over 300 ms.
                ExitTransition.None
            } else {
                fadeOut(tween(SCREEN_FADE_DURATION))
            }
        },
        popEnterTransition = {
            if (initialState.isOverlayRoute()) {
                // This mirrors the exit case: coming back from an overlay needs no enter
                // animation, because the browse screen never animated away.
                EnterTransition.None
            } else {
                fadeIn(tween(SCREEN_FADE_DURATION))
            }
        },
        popExitTransition = {
            if (initialState.arguments?.read { getStringOrNull("category") } == "settings") {
                // Only the settings category uses its own pop-exit animation; every other case
                // fades out over 300 ms.
                settingsPopExitTransition()
            } else {
                fadeOut(tween(SCREEN_FADE_DURATION))
            }
        },
    ) { backStackEntry -> browseOrSettings(navController, sharedScope, backStackEntry) }
}

// Navigation detail routes for IDs and the login and card forms, with their argument builders and
// transitions.
private fun NavGraphBuilder.itemRoutes(navController: NavHostController, vault: State<VaultData?>) {
    composable(
        route = Routes.ID_DETAIL,
        arguments = listOf(navArgument("id") { idArgBuilder() }),
        enterTransition = { idEnterTransition() },
        exitTransition = { idExitTransition() },
        popEnterTransition = { idPopEnterTransition() },
        popExitTransition = { idPopExitTransition() },
    ) { idDetailContent(navController, vault, it) }
    composable(
        route = Routes.LOGIN_FORM,
        arguments = listOf(navArgument("id") { loginArgBuilder() }),
        enterTransition = { loginEnterTransition() },
        exitTransition = { loginExitTransition() },
        popEnterTransition = { loginPopEnterTransition() },
        popExitTransition = { loginPopExitTransition() },
    ) { loginFormContent(navController, vault, it) }
    composable(
        route = Routes.CARD_FORM,
        arguments = listOf(navArgument("id") { cardArgBuilder() }),
        enterTransition = { cardEnterTransition() },
        exitTransition = { cardExitTransition() },
        popEnterTransition = { cardPopEnterTransition() },
        popExitTransition = { detailPopExitTransition() },
    ) { cardFormContent(navController, vault, it) }
}

@Composable
private fun AnimatedContentScope.idDetailContent(
    navController: NavHostController,
    vault: State<VaultData?>,
    backStackEntry: NavBackStackEntry,
) {
    // A missing argument is replaced with a blank string before decoding, so the lookup below
    // always runs, unlike the login and card versions, which skip it.
    val idArg = uriDecode(backStackEntry.arguments?.read { getStringOrNull("id") } ?: "")
    val item = vaultValue(vault).ids.firstOrNull { it.id == idArg }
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
private fun AnimatedContentScope.loginFormContent(
    navController: NavHostController,
    vault: State<VaultData?>,
    backStackEntry: NavBackStackEntry,
) {
    // The result is null when the argument is absent, and decoding runs only on a value that is
    // present.
    val idArg = backStackEntry.arguments?.read { getStringOrNull("id") }?.let { uriDecode(it) }
    // item is null both when there is no id and when no login matches it, and LoginForm gets null
    // in either case.
    val item = idArg?.let { id -> vaultValue(vault).logins.firstOrNull { it.id == id } }
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // Saving switches to the "logins" tab through toTab instead of popping the back stack.
    val onSave = remember(navController) { { toTab(navController, "logins"); Unit } }
    LoginForm(item = item, onBack = onBack, onSave = onSave)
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
private fun AnimatedContentScope.cardFormContent(
    navController: NavHostController,
    vault: State<VaultData?>,
    backStackEntry: NavBackStackEntry,
) {
    val idArg = backStackEntry.arguments?.read { getStringOrNull("id") }?.let { uriDecode(it) }
    // As with logins, an absent or unmatched id gives CardForm a null item.
    val item = idArg?.let { id -> vaultValue(vault).cards.firstOrNull { it.id == id } }
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onSave = remember(navController) { { toTab(navController, "cards"); Unit } }
    CardForm(item = item, onBack = onBack, onSave = onSave)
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

// The routes for the id form, the category form and the category contents.
private fun NavGraphBuilder.idRoutes(
    navController: NavHostController,
    vault: State<VaultData?>,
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
            item = id?.let { i -> vaultValue(vault).ids.firstOrNull { it.id == i } },
            onCancel = { navController.popBackStack() },
            onSaved = { toTab(navController, "ids") },
        )
    }
}

private fun NavGraphBuilder.categoryRoutes(
    navController: NavHostController,
    vault: State<VaultData?>,
) {
    composable(
        route = Routes.CATEGORY_FORM,
        // Nullable with no default, so "category_form" alone opens the form for a new category.
        arguments = listOf(navArgument("name") { type = NavType.StringType; nullable = true }),
        enterTransition = { detailEnterTransition() },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { detailPopExitTransition() },
    ) { backStackEntry ->
        val name = backStackEntry.arguments?.read { getStringOrNull("name") }
            ?.let { uriDecode(it) }
        // A name that matches no category gives null, which is the same result as a missing
        // argument.
        val category = name?.let { n -> vaultValue(vault).categories.firstOrNull { it.name == n } }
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
