/*
 * Builds the pieces of one navigation destination: the composable for a category route, its
 * argument declaration and its transitions. The composable reads the "category" argument and picks
 * a screen, and its callbacks turn user actions into navController calls. The argument builder
 * declares "category" as a string, which the read in the composable relies on. The four transition
 * functions give animated motion only through detailEnterTransition and detailPopExitTransition,
 * and the other two return None.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.savedstate.read

// Category destination: the "settings" category opens the settings screen, any other
// category (or a missing one) opens the browse screen for it.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun AnimatedContentScope.AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108(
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
                // The NavOptionsBuilder for this "home" navigation is handed as this to the
                // lambda_91 helper, which sets the options.
                navController.navigate("home") {
                    AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_93_lambda_92_lambda_91(this)
                }
            },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_95_lambda_94(navController, it) },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_97_lambda_96(navController, it) },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_99_lambda_98(navController, it) },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_101_lambda_100(navController, it) },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_103_lambda_102(navController, it) },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_105_lambda_104(navController, it) },
            { AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_108_lambda_107_lambda_106(navController, it) },
            sharedScope,
            this
        )
    }
}

/**
 * This declares "category" as a string so it matches the getStringOrNull read of the same key.
 */
private fun NavArgumentBuilder.AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_109() {
    type = NavType.StringType
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_110(): EnterTransition =
    detailEnterTransition()

/**
 * ExitTransition.None removes the outgoing content without animation, so only the detail
 * transitions produce visible motion.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_111(): ExitTransition =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_112(): EnterTransition =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.AdytumApp_lambda_266_lambda_265_lambda_264_lambda_263_lambda_113(): ExitTransition =
    detailPopExitTransition()
