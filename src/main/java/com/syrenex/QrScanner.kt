package com.syrenex

import androidx.compose.runtime.Composable

/**
 * Platform seam for the in-app QR scanner, parallel to [QuickUnlock].
 */
interface QrScanner {
    /**
     * A live camera preview that hands every decoded code to [onScan].
     */
    @Composable
    fun Scanner(onScan: (String) -> Boolean, onClose: () -> Unit, onError: () -> Unit)
}
