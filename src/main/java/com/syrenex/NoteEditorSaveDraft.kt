/*
 * Suspends 600 ms before passing the draft, repository and platform to saveDraft; if cancelled
 * during that wait, no save happens.
 */
package com.syrenex

import kotlinx.coroutines.delay

internal suspend fun noteEditorSaveDraft(
    draft: NoteDraft,
    repository: VaultRepository,
    platform: Platform
) {
    // Wait briefly so rapid edits are saved once
    delay(600)
    saveDraft(draft, repository, platform)
}
