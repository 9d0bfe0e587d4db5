/*
 * Sends the user to the lock screen only while a protected route is showing.
 */
package com.syrenex

import androidx.navigation.NavHostController

fun navigateToLock(showingProtectedRoute: Boolean, navController: NavHostController) {
    if (!showingProtectedRoute) return

    navController.navigate(Routes.LOCK) {
        // Popping up to 0 inclusively clears every destination, so Back cannot reach protected
        // screens.
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}
