/*
 * Composable screens for the autofill flow. One shows a stored login in a form under a collapsing
 * title. The other shows a centered message with a close button. Neither keeps state; every
 * outcome leaves through the caller's callbacks.
 */
package com.syrenex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Screen for inserting a stored login. The title is the login's name, or its
 * username when the name is blank.
 */
@Composable
fun AutofillInsertScreen(
    login: LoginItem,
    code: (() -> String)?,
    onInsert: (String) -> Unit,
    onBack: () -> Unit,
) {
    // If the name is "  " and the username is "ann", the title is "ann". If both are blank, the
    // title stays blank.
    val appName = login.name.ifBlank { login.username }
    // onInsert is handed to the form as its onSave, so the String the form saves reaches the
    // caller unchanged.
    CollapsingTitleScaffold(appName, onBack) { inner ->
        LoginForm(
            initial = login, code = code,
            onSave = onInsert,
        )
    }
}

/** Icon on a rounded secondary-container badge. */
@Composable
private fun InsertIcon(icon: androidx.compose.ui.graphics.vector.ImageVector) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        // The null content description marks the icon as decorative. Padding 12 + size 24 +
        // padding 12 makes a 48dp square inside the badge.
        androidx.compose.material3.Icon(
            icon,
            null,
            modifier = Modifier.padding(12.dp).size(24.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/** Centered message with the wordmark and a close button. */
@Composable
fun AutofillMessageScreen(text: String, onClose: () -> Unit) {
    // fillMaxSize lets the Center arrangement place the whole group in the middle of the screen,
    // inset by 32dp.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AdytumWordmark()
        Spacer(Modifier.height(24.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        PressScaleButton(onClose) { Text("Close") }
    }
}
