/*
 * Builds the app's single navigation graph and keeps locked sessions away from protected screens.
 * One VaultRepository instance, kept for as long as the platform stays the same, is shared by
 * every screen, and its flows drive recomposition. Until onboarding status is known, nothing is
 * drawn. Two effects react to the lock state and the current route: one sends protected routes
 * back to "lock", and the other holds a pending note id until the session is unlocked, then opens
 * it on the parents route. The vault, detail and search screens receive the shared transition
 * scope so that elements can animate between them.
 */
package com.syrenex

import android.net.Uri
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * Root composable: wires the navigation host into a shared transition layout and
 * covers protected routes while the session is locked.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun AdytumApp() {
    // Platform services are provided by the hosting activity.
    val platform = LocalPlatform.current
    // Keyed on platform, so a new platform instance creates a fresh repository, while ordinary
    // recompositions reuse the same one.
    val repository = remember(platform) { VaultRepository(platform) }
    val navController = rememberNavController()
    val unlocked by repository.unlocked.collectAsState()
    val onboardingCompleted by repository.onboardingCompleted.collectAsState()
    val userName by repository.userName.collectAsState()
    val vault by repository.vault.collectAsState()

    AdytumTheme(platform = platform) {
        // Wait until we know onboarding status before rendering
        val completed = onboardingCompleted ?: return@AdytumTheme

        // This remember has no keys, so the start route is fixed at the first composition after
        // onboarding status arrives. If completed later becomes true, the graph keeps its original
        // "onboarding" start.
        val startDestination = remember { if (completed) "lock" else "onboarding" }

        // Current top-level route, to decide whether the lock screen should cover content.
        val backStackEntry = navController.currentBackStackEntryAsState()
        // The route is the pattern string, such as "detail/{noteId}" or "parents?noteId={noteId}",
        // and never the filled-in value. It is null until the graph has a current entry, which
        // keeps showLock false at that point.
        val currentRoute = backStackEntry.value?.destination?.route
        // Send any protected route back to the lock screen while the session is locked.
        val showLock = completed && !unlocked && currentRoute != null &&
            currentRoute != "lock" && currentRoute != "onboarding"
        // Keyed on the inputs of showLock, so the check runs again whenever the lock state or the
        // route changes. For example, locking while on "search" makes showLock true and triggers
        // the redirect.
        LaunchedEffect(unlocked, completed, currentRoute) {
            if (showLock) {
                navController.navigate("lock") {
                    // Popping up to the graph id inclusively empties the whole back stack, so
                    // pressing back from the lock screen cannot reveal a protected screen.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }

        // ── A pending note link is held while locked and consumed once unlocked. ──
        val pendingNote = PendingNoteOpen.noteId.collectAsState()
        // Runs again when an id arrives, when the session unlocks or when the route changes. An id
        // that arrives while locked therefore waits until unlocked becomes true.
        LaunchedEffect(pendingNote.value, unlocked, currentRoute) {
            val id = pendingNote.value ?: return@LaunchedEffect
            // Only consume once unlocked — while locked the lock screen owns the flow.
            if (!unlocked) return@LaunchedEffect
            // The id is cleared before navigating so that later runs of this effect see null and
            // do not open the note a second time. The id is passed through Uri.encode, so a value
            // such as "a b" travels as "a%20b" inside the query argument.
            PendingNoteOpen.clear()
            // The note id rides as a query argument of the parents route.
            navController.navigate("parents?noteId=${Uri.encode(id)}") {
                // Only the lock screen is removed, so the parents route replaces it. From any
                // other route, parents is pushed on top of the current stack.
                if (currentRoute == "lock") popUpTo("lock") { inclusive = true }
            }
        }

        // Forward navigation slides the new screen in from the right edge, while the old one
        // drifts left by a third of the width. Pops reverse this, and every transition lasts 350
        // ms.
        SharedTransitionLayout {
            // Kept in a named value so that the composable blocks inside the NavHost builder can
            // pass it on to their screens.
            val sharedTransitionScope = this

            // Pass shared transition scope + animated visibility scope to the nav graph
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = {
                    slideInHorizontally(
                        initialOffsetX = { it },
                        animationSpec = tween(350)
                    )
                },
                exitTransition = {
                    slideOutHorizontally(
                        targetOffsetX = { -it / 3 },
                        animationSpec = tween(350)
                    )
                },
                popEnterTransition = {
                    slideInHorizontally(
                        initialOffsetX = { -it / 3 },
                        animationSpec = tween(350)
                    )
                },
                popExitTransition = {
                    slideOutHorizontally(
                        targetOffsetX = { it },
                        animationSpec = tween(350)
                    )
                }
            ) {
                // ── Onboarding ─────────────────────────────
                composable("onboarding") {
                    OnboardingScreen(
                        repository = repository,
                        onComplete = {
                            navController.navigate("lock") {
                                // Removing onboarding keeps back from the lock screen from
                                // returning to it.
                                popUpTo("onboarding") { inclusive = true }
                            }
                        },
                    )
                }

                // ── Lock ────────────────────────────────────
                composable("lock") {
                    LockScreen(
                        repository = repository,
                        platform = platform,
                        onUnlocked = {
                            navController.navigate("vault") {
                                // Removing lock means back from the vault leaves the graph instead
                                // of showing the lock screen again.
                                popUpTo("lock") { inclusive = true }
                            }
                        },
                    )
                }

                // Shared transition scope available to the composable block
                sharedTransitionScope.let { scope ->
                    // ── Vault ───────────────────────────────
                    composable("vault") {
                        // This composable's animated visibility scope, paired with the shared
                        // scope for the vault's shared elements.
                        val vaultScope = this
                        VaultScreen(
                            repository = repository,
                            platform = platform,
                            userName = userName,
                            vault = vault,
                            onSwitchVault = {
                                repository.lock()
                                AppScreenState.tags.value = emptyList()
                                AppScreenState.selectedTagId.value = null
                                AppScreenState.parentalPinSet.value = null
                                navController.navigate("lock") {
                                    // The shared AppScreenState tags, selected tag and parental
                                    // PIN flag are reset after lock(), so the next vault unlocked
                                    // does not inherit them. The old vault entry is then popped.
                                    popUpTo("vault") { inclusive = true }
                                }
                            },
                            onOpenSearch = { navController.navigate("search") },
                            onOpenCapture = { navController.navigate("capture") },
                            onOpenNote = { id ->
                                navController.navigate("detail/$id")
                            },
                            sharedTransitionScope = scope,
                            animatedVisibilityScope = vaultScope,
                        )
                    }

                    // ── Note detail ─────────────────────────
                    composable(
                        "detail/{noteId}",
                        arguments = listOf(navArgument("noteId") { type = NavType.StringType })
                    ) { backStackEntry ->
                        val noteId = backStackEntry.arguments?.getString("noteId") ?: return@composable
                        // This call is reached only when the noteId argument is present. Without
                        // it, the block returns early and draws nothing.
                        NoteDetailScreen(
                            noteId = noteId,
                            repository = repository,
                            platform = platform,
                            onBack = { navController.popBackStack() },
                            sharedTransitionScope = scope,
                            animatedVisibilityScope = this@composable,
                        )
                    }

                    // ── Search ───────────────────────────────
                    composable("search") {
                        // Opening a note from search pushes detail on top, so back from detail
                        // returns to the search results.
                        SearchScreen(
                            repository = repository,
                            platform = platform,
                            onBack = { navController.popBackStack() },
                            onOpenNote = { id -> navController.navigate("detail/$id") },
                            sharedTransitionScope = scope,
                            animatedVisibilityScope = this@composable,
                        )
                    }

                    // ── Capture ─────────────────────────────
                    composable("capture") {
                        CaptureSheet(
                            repository = repository,
                            platform = platform,
                            onDismiss = { navController.popBackStack() },
                            onSaved = {
                                navController.navigate("vault") {
                                    // Navigating to "vault" while popping up to the existing vault
                                    // inclusively removes both the capture entry and the old
                                    // vault. One fresh vault entry is left.
                                    popUpTo("vault") { inclusive = true }
                                }
                            },
                        )
                    }

                    // ── Settings ────────────────────────────
                    composable("settings") {
                        // Settings has no shared transition arguments and only pops back.
                        SettingsScreen(
                            repository = repository,
                            onBack = { navController.popBackStack() },
                        )
                    }

                    // ── Parents ─────────────────────────────
                    composable(
                        "parents?noteId={noteId}",
                        arguments = listOf(navArgument("noteId") { type = NavType.StringType; nullable = true }),
                    ) { backStackEntry ->
                        val deepLinkedNoteId = backStackEntry.arguments?.getString("noteId")
                        // The effect is keyed on the id, so the flag is set once for each
                        // deep-linked note and not again on recomposition.
                        LaunchedEffect(deepLinkedNoteId) {
                            if (deepLinkedNoteId != null) {
                                // Only set here, never cleared; the parents route without a noteId
                                // leaves the flag as it was.
                                AppScreenState.consumeParentGate = true
                            }
                        }
                        // The deep-linked note id itself is not passed to ParentsSection; only the
                        // consumeParentGate flag set above reflects it.
                        ParentsSection(
                            repository = repository,
                            platform = platform,
                            onBack = { navController.popBackStack() },
                        )
                    }

                }
            }
        }

        // Cover any protected route while the session is locked.
        if (showLock) LockedCover()
    }
}

/** Neutral cover shown while the session is locked. Keeps protected screens
 *  out of view if a navigation transition would otherwise still show them. */
@Composable
private fun LockedCover() {
    // An empty, full-size surface in the theme background colour. Because it is drawn after the
    // shared transition layout, it lies on top of whatever the NavHost is still showing.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {}
}
