/*
 * Opens a note that was requested earlier, but only once the vault is unlocked and a real screen
 * other than lock or onboarding is showing.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun openPendingNote(
    currentRoute: String?,
    navController: NavHostController,
    repository: VaultRepository,
    pendingNote: State<String?>,
    unlocked: State<Boolean>
) {
    val id = pendingNote.value ?: return
    // Returning here leaves the pending id in place, so a later call can still open the note.
    if (!unlocked.value || currentRoute == null || currentRoute == Routes.LOCK || currentRoute == Routes.ONBOARDING) return

    // Runs before the existence check below, so it also runs when the note has since been deleted.
    PendingNoteOpen.consume()
    navController.navigate(Routes.NOTES) {
        // Keeps home beneath the notes list, so Back from the editor goes to notes and then home.
        popUpTo(Routes.HOME) { inclusive = false }
        launchSingleTop = true
    }
    // Only open the editor if the note still exists in the vault.
    val note = repository.vault.value?.notes.orEmpty().firstOrNull { it.id == id } ?: return
    navController.navigate(Routes.noteEditor(note.id))
}
