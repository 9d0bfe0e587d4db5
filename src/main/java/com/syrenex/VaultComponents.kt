/*
 * Jetpack Compose building blocks for the vault's list screens. The login, note, card, ID and
 * category rows all render through VaultRow, which lays out a leading tile, a title with an
 * optional inline mark, a subtitle and an optional trailing slot. Login rows add a quick-actions
 * pill whose dropdown copies fields through the platform clipboard, computes a TOTP code at tap
 * time, opens the website, toggles the favourite in the repository or calls an edit callback. The
 * platform, repository and locale come from composition locals, so these composables need
 * providers for LocalPlatform, LocalVaultRepository and LocalAppLocale above them.
 * InlineSearchField keeps its own TextFieldValue in step with a hoisted query string.
 */
package com.syrenex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Launch
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.syrenex.autofill.hostOf
import com.syrenex.res.Res
import com.syrenex.res.clipboard_label
import com.syrenex.res.cd_quick_actions
import com.syrenex.res.favorite_add
import com.syrenex.res.favorite_remove
import com.syrenex.res.favorites_title
import com.syrenex.res.item_count
import com.syrenex.res.link_open_failed
import com.syrenex.res.note_no_reminder
import com.syrenex.res.note_untitled
import com.syrenex.res.qa_copied
import com.syrenex.res.qa_copy_password
import com.syrenex.res.qa_copy_totp
import com.syrenex.res.qa_copy_username
import com.syrenex.res.qa_edit
import com.syrenex.res.qa_open_website
import com.syrenex.res.search_placeholder
import com.syrenex.sys.epochMillis
import com.syrenex.totp.TotpKey
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Square initial tile with rounded corners. The border colour comes from AvatarPalette.loginColor,
 * given the seed, the url and the colorKey. size is a count of dp, so the default 40 matches the
 * 40dp IconTile and the category tile, and rows line up.
 */
@Composable
fun AvatarTile(
    seed: String,
    colorKey: String? = null,
    url: String? = null,
    size: Int = 40,
) {
    val accent = AvatarPalette.loginColor(seed, url, colorKey)
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier
            .size(size.dp)
            .clip(shape)
            .border(2.dp, accent, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Shows only the first character of seed, uppercased, so "github" shows "G". An empty seed
        // gives an empty tile with just the border.
        Text(
            seed.take(1).uppercase(),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Neutral 40dp tile on surfaceVariant with a 20dp primary-tinted icon, used as the leading slot
 * for notes, cards and IDs. The icon is decorative, so it has no content description.
 */
@Composable
fun IconTile(icon: ImageVector) {
    Box(
        Modifier
            .size(40.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(14.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/** Leading icon for an ID card, picked by its [IdType]. */
fun idIcon(type: String): ImageVector = when (IdType.fromCode(type)) {
    // This when has no else branch, so it must list every IdType constant. Adding a new IdType
    // will not compile until it gets an icon here.
    IdType.PASSPORT -> Icons.AutoMirrored.Filled.MenuBook
    IdType.DRIVER_LICENSE -> Icons.Default.DirectionsCar
    IdType.NATIONAL_ID -> Icons.Default.Badge
}

/**
 * The favourite-indicator color for the current theme — the app's primary accent.
 */
@Composable
fun heartColor(): Color = MaterialTheme.colorScheme.primary

/**
 * Small filled heart shown after an item's name to mark a favourite. Always
 * filled — the outline heart appears only as a toggle inside the quick-actions
 * menu ([LoginQuickActions]).
 */
@Composable
fun FavoriteMark() {
    // Unlike the menu icons, this one has a content description, the favourites title, so screen
    // readers announce the mark.
    Icon(
        Icons.Default.Favorite,
        contentDescription = stringResource(Res.string.favorites_title),
        modifier = Modifier.size(14.dp),
        tint = heartColor(),
    )
}

/**
 * Shared icon-tile row for lists. [titleMark] (e.g. the favourite heart) is
 * drawn inline directly after the title, not in the trailing slot.
 */
@Composable
fun VaultRow(
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    titleMark: (@Composable () -> Unit)? = null,
) {
    // The end padding drops to 4dp when there is a trailing slot. The trailing quick-actions
    // control already brings its own 48dp touch area around a smaller pill.
    Row(
        Modifier
            .fillMaxWidth()
            .pressHighlight(RoundedCornerShape(16.dp), onClick = onClick)
            .padding(start = 8.dp, top = 8.dp, end = if (trailing != null) 4.dp else 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(14.dp))
        // The text column takes all the width that leading and trailing leave over, so long titles
        // never push the trailing control off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes no more than its own width, so the title mark sits right after it,
                // and shrinks for a long name, so the mark keeps its space.
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (titleMark != null) {
                    Spacer(Modifier.width(6.dp))
                    titleMark()
                }
            }
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/**
 * Login row: avatar from name, colorKey and url, the username as subtitle, and the quick-actions
 * pill as the trailing control. onClick opens the item and onEdit is passed on to the menu's edit
 * entry.
 */
@Composable
fun LoginRow(login: LoginItem, onClick: () -> Unit, onEdit: () -> Unit) {
    VaultRow(
        leading = { AvatarTile(login.name, login.colorKey, login.url) },
        title = login.name,
        subtitle = login.username,
        onClick = onClick,
        trailing = { LoginQuickActions(login, onEdit) },
        // The favourite heart sits right beside the name.
        titleMark = if (login.favorite) ({ FavoriteMark() }) else null,
    )
}

/**
 * Shared copy step for the quick actions. It copies the value to the clipboard, shows the app's
 * own "copied" message only when the platform reports it does not show a system confirmation, so
 * the user never sees two notices, and then calls onDone. onDone closes the menu.
 */
private fun copyField(
    platform: Platform,
    clipLabel: String,
    copiedMsg: String,
    value: String,
    onDone: () -> Unit,
) {
    platform.copyToClipboard(clipLabel, value)
    if (!platform.showsSystemCopyConfirmation()) platform.showMessage(copiedMsg)
    onDone()
}

/**
 * The inline quick-actions control: a tappable pill over the account and key
 * icons, opening a dropdown to copy the username, password or TOTP code, open
 * the website, toggle the favourite, or edit. Items without a value are hidden.
 */
@Composable
private fun LoginQuickActions(login: LoginItem, onEdit: () -> Unit) {
    // Every string is resolved here in composable scope. The onClick lambdas below are not
    // composable and cannot call stringResource themselves.
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val clipLabel = stringResource(Res.string.clipboard_label)
    val copiedMsg = stringResource(Res.string.qa_copied)
    val linkFailed = stringResource(Res.string.link_open_failed)
    val quickActionsCd = stringResource(Res.string.cd_quick_actions)
    // The menu's open state is local to this row, so each login's dropdown opens and closes on its
    // own.
    var expanded by remember { mutableStateOf(false) }
    val press = rememberPressScale()

    val pillBg = MaterialTheme.colorScheme.secondaryContainer
    val pillFg = MaterialTheme.colorScheme.onSecondaryContainer

    // The outer Box anchors the DropdownMenu to the pill's position.
    Box(contentAlignment = Alignment.TopStart) {
        // 48dp minimum touch target; the small pill sits in its center.
        Box(
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .clickable(interactionSource = press.interaction, indication = null) { expanded = true }
                .handCursor()
                .semantics { contentDescription = quickActionsCd },
            contentAlignment = Alignment.Center,
        ) {
            // press.scale is applied only to the visual pill, so it shrinks on press while the
            // 48dp hit area stays the same. The clickable above passes indication = null, so this
            // scale is the only press feedback.
            Row(
                Modifier
                    .scale(press.scale)
                    .clip(RoundedCornerShape(9.dp))
                    .background(pillBg)
                    .padding(horizontal = 7.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = pillFg,
                )
                Spacer(Modifier.width(5.dp))
                Box(
                    Modifier
                        .width(1.dp)
                        .height(13.dp)
                        .background(pillFg.copy(alpha = 0.3f)),
                )
                Spacer(Modifier.width(5.dp))
                Icon(
                    Icons.Default.Key,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = pillFg,
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(16.dp),
        ) {
            // Username is checked with isNotBlank, so a whitespace-only username hides the entry.
            // Password below is checked with isNotEmpty, so a password made only of spaces can
            // still be copied.
            if (login.username.isNotBlank()) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.qa_copy_username)) },
                    onClick = {
                        copyField(platform, clipLabel, copiedMsg, login.username) { expanded = false }
                    },
                    modifier = Modifier.handCursor(),
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                )
            }
            if (login.password.isNotEmpty()) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.qa_copy_password)) },
                    onClick = {
                        copyField(platform, clipLabel, copiedMsg, login.password) { expanded = false }
                    },
                    modifier = Modifier.handCursor(),
                    leadingIcon = { Icon(Icons.Default.Key, contentDescription = null) },
                )
            }
            // Parsed once per TOTP secret.
            val key = remember(login.totp) { TotpKey.parse(login.totp) }
            // A null key means login.totp did not parse. Then the TOTP entry is left out, the same
            // way an empty field is.
            if (key != null) {
                // The code is computed from epochMillis() when the entry is tapped, not when the
                // menu opens, so the copied code belongs to the current time step.
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.qa_copy_totp)) },
                    onClick = {
                        val code = key.code(epochMillis())
                        copyField(platform, clipLabel, copiedMsg, code) { expanded = false }
                    },
                    modifier = Modifier.handCursor(),
                    leadingIcon = { Icon(Icons.Default.Shield, contentDescription = null) },
                )
            }
            if (login.url.isNotBlank()) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.qa_open_website)) },
                    onClick = {
                        openUrl(platform, login.url, linkFailed)
                        expanded = false
                    },
                    modifier = Modifier.handCursor(),
                    leadingIcon = { Icon(Icons.Default.Launch, contentDescription = null) },
                )
            }
            // The favourite and edit entries are always shown. Toggling writes the negation of the
            // current login.favorite to the repository, and the label and icon then follow the
            // login value that comes back on recomposition.
            DropdownMenuItem(
                text = {
                    Text(stringResource(if (login.favorite) Res.string.favorite_remove else Res.string.favorite_add))
                },
                onClick = {
                    repository.setFavorite(login.id, !login.favorite)
                    expanded = false
                },
                modifier = Modifier.handCursor(),
                leadingIcon = {
                    if (login.favorite) {
                        Icon(Icons.Default.Favorite, contentDescription = null, tint = heartColor())
                    } else {
                        Icon(Icons.Default.FavoriteBorder, contentDescription = null)
                    }
                },
            )
            HorizontalDivider()
            // The menu closes before onEdit runs, so the dropdown is not left open while the edit
            // flow starts.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.qa_edit)) },
                onClick = {
                    expanded = false
                    onEdit()
                },
                modifier = Modifier.handCursor(),
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
            )
        }
    }
}

/**
 * Note row. A blank title falls back to the localized "untitled" string. The subtitle is either a
 * reminder label or the "no reminder" text.
 */
@Composable
fun NoteRow(note: NoteItem, onClick: () -> Unit) {
    val platform = LocalPlatform.current
    val locale = LocalAppLocale.current
    val reminderAt = note.reminderAt
    val title = note.title.ifBlank { stringResource(Res.string.note_untitled) }
    // The reminder label is built from epochMillis() at composition time. A relative label only
    // changes when the row recomposes, not as time passes.
    val subtitle = if (reminderAt != null) {
        reminderLabel(reminderAt, epochMillis(), locale)
    } else {
        stringResource(Res.string.note_no_reminder)
    }
    VaultRow(
        leading = { IconTile(Icons.Default.StickyNote2) },
        title = title,
        subtitle = subtitle,
        onClick = onClick,
    )
}

/**
 * Card row titled by bank label. Its subtitle is built only from card.last4 by maskedCardNumber.
 */
@Composable
fun CardRow(card: CardItem, onClick: () -> Unit) {
    VaultRow(
        leading = { IconTile(Icons.Default.CreditCard) },
        title = card.bankLabel,
        subtitle = maskedCardNumber(card.last4),
        onClick = onClick,
    )
}

/**
 * ID row. The type code is resolved twice through IdType.fromCode: once for the icon and once for
 * the localized type label used as the title. The document number is the subtitle.
 */
@Composable
fun IdRow(id: IdItem, onClick: () -> Unit) {
    VaultRow(
        leading = { IconTile(idIcon(id.type)) },
        title = stringResource(IdType.fromCode(id.type).labelRes),
        subtitle = id.documentNumber,
        onClick = onClick,
    )
}

/**
 * Leading icon for a custom category, picked from its stable [Category.iconKey].
 */
fun categoryIcon(iconKey: String) = when (iconKey) {
    "people" -> Icons.Default.People
    "finance" -> Icons.Default.CreditCard
    "shopping" -> Icons.Default.ShoppingBag
    "work" -> Icons.Default.Work
    "entertainment" -> Icons.Default.Movie
    else -> Icons.Default.Folder
}

/**
 * Category row with a filled tile instead of a bordered one. leadingIcon defaults to the icon for
 * category.iconKey, so an unknown key such as "travel" gives the folder icon, but a caller may
 * pass a different icon.
 */
@Composable
fun CategoryRow(
    category: Category,
    itemCount: Int,
    onClick: () -> Unit,
    leadingIcon: ImageVector = categoryIcon(category.iconKey),
) {
    // The tile background comes from the category's name and colorKey. The icon is tinted with
    // AvatarPalette.onColor(tone), so its colour follows the background.
    val tone = AvatarPalette.colorFor(category.name, category.colorKey)
    VaultRow(
        leading = {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(tone),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative. The row's title and count carry the meaning.
                Icon(
                    leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = AvatarPalette.onColor(tone),
                )
            }
        },
        title = category.name,
        subtitle = pluralStringResource(Res.plurals.item_count, itemCount, itemCount),
        onClick = onClick,
    )
}

/**
 * Shared inline search field. Caret/selection-stable by owning a
 * [TextFieldValue]. Each change of [focusSignal] requests focus and shows the
 * software keyboard.
 */
@Composable
fun InlineSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    focusSignal: Int = 0,
) {
    // The FocusRequester and the owned TextFieldValue are remembered, so they outlive
    // recomposition. The requester must be attached through Modifier.focusRequester below before
    // requestFocus runs.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // The text colour is always forced to onSurface, even when the caller's textStyle has a colour
    // of its own.
    val effectiveStyle = textStyle.copy(color = MaterialTheme.colorScheme.onSurface)
    var fieldValue by remember { mutableStateOf(TextFieldValue(query, TextRange(query.length))) }
    // A query changed from outside replaces the owned value, caret at the end.
    val syncedValue = if (fieldValue.text != query) TextFieldValue(query, TextRange(query.length)) else fieldValue

    // Selection-only changes, such as moving the caret in "abc", update fieldValue without calling
    // onQueryChange, because the text matches query. Only real text edits go up to the caller.
    BasicTextField(
        value = syncedValue,
        onValueChange = { value ->
            fieldValue = value
            if (value.text != query) onQueryChange(value.text)
        },
        modifier = modifier.focusRequester(focusRequester),
        textStyle = effectiveStyle,
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        decorationBox = { inner ->
            if (query.isEmpty()) {
                Text(
                    stringResource(Res.string.search_placeholder),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = effectiveStyle,
                )
            }
            inner()
        },
    )

    // LaunchedEffect also runs on first composition, so the field takes focus and asks for the
    // keyboard when it first appears, whatever focusSignal starts at. After that, it runs again
    // only when the value changes, for example from 0 to 1. The keyboard controller may be null,
    // and then only focus is requested.
    LaunchedEffect(focusSignal) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
}

/**
 * Opens a login's website in the browser. A bare host gets `https://`; anything that is not an
 * http(s) address with a host is refused. [failedMsg] is shown when nothing opens.
 */
fun openUrl(platform: Platform, url: String, failedMsg: String) {
    val trimmed = url.trim()
    val full = if ("://" in trimmed) trimmed else "https://$trimmed"
    if (hostOf(trimmed) == null || !platform.openWebLink(full)) platform.showMessage(failedMsg)
}

/** The last four digits of a card behind four dots, e.g. "•••• 1234". */
fun maskedCardNumber(last4: String): String = "•••• $last4"
