/*
 * A two-button confirmation dialog whose confirm button is styled as destructive; the caller
 * supplies every text and both callbacks.
 */
package com.syrenex

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.syrenex.res.Res
import com.syrenex.res.action_cancel
import com.syrenex.res.action_delete

import org.jetbrains.compose.resources.stringResource

@Composable
fun DeleteConfirmDialog(
    title: String,
    body: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String = stringResource(Res.string.action_delete),
) {
    // A back press or a tap outside calls onDismiss, just like Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PressScaleTextButton(onClick = onConfirm) {
                // The error colour marks confirm as the destructive choice, even when confirmLabel
                // is overridden.
                Text(confirmLabel, color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            PressScaleTextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) }
        },
        title = { Text(title) },
        text = { Text(body) },
    )
}
