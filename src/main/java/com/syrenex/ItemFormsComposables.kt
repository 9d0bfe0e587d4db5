/*
 * Builds small private pieces of form UI: button labels and icons whose text comes from the shared
 * string resources through stringResource, so it follows the current locale. Functions with a
 * RowScope receiver can only be called inside a row scope, which lays out their children
 * horizontally; the others stand alone. Content that pairs an icon with text puts an 18 dp icon
 * and an 8 dp gap before the label. Standalone icons take the primary or error color from the
 * current MaterialTheme. Nothing is stored, and each call reads resources and theme during
 * composition.
 */
package com.syrenex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syrenex.res.Res
import com.syrenex.res.action_change_color
import com.syrenex.res.action_delete
import com.syrenex.res.action_save
import com.syrenex.res.cancel_system
import com.syrenex.res.cd_generate
import com.syrenex.res.custom_field_add
import com.syrenex.res.custom_field_remove
import com.syrenex.res.label_color
import com.syrenex.res.pwgen_regenerate

import org.jetbrains.compose.resources.stringResource

@Composable
internal fun RowScope.ChangeColorLabel() {
    Text(stringResource(Res.string.action_change_color))
}

@Composable
internal fun RefreshIconWithDescription() {
    // This icon stands alone, so it carries its own content description for accessibility and is
    // tinted with the theme's primary color.
    Icon(
        imageVector = Icons.Default.Autorenew,
        contentDescription = stringResource(Res.string.cd_generate),
        tint = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun RowScope.SaveButtonLabel() {
    // The primary color and semibold weight set the save label apart from plain labels such as the
    // cancel text.
    Text(
        text       = stringResource(Res.string.action_save),
        color      = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun RowScope.DeleteButtonContent() {
    // A null content description marks the icon as decorative, because the text after it already
    // names the action.
    Icon(Icons.Default.DeleteOutline, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(Res.string.action_delete))
}

@Composable
internal fun RemoveFieldIcon() {
    // The error tint marks removal as destructive, and the description is needed because no text
    // sits beside this icon.
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = stringResource(Res.string.custom_field_remove),
        tint = MaterialTheme.colorScheme.error,
    )
}

@Composable
internal fun RowScope.AddFieldContent() {
    Icon(Icons.Default.Add, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(Res.string.custom_field_add))
}

@Composable
internal fun RowScope.CancelLabel() {
    Text(stringResource(Res.string.cancel_system))
}

@Composable
internal fun LabelColorText() {
    Text(stringResource(Res.string.label_color))
}

@Composable
internal fun RowScope.RegenerateButtonContent() {
    Icon(Icons.Default.Autorenew, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(Res.string.pwgen_regenerate))
}
