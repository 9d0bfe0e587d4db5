/*
 * Draws the home screen's one-time-code pieces: a pill that counts codes, a width-fitting helper
 * that picks pill forms, and the Codes tab list with one row per login. The pill reuses the
 * Notes-pill geometry and takes its strings from rememberTotpPillTexts. fitNotesAndCodes measures
 * those texts to choose a pill form before layout. TotpCodesList builds the filtered entries, then
 * either hands them to the reorder list or draws TotpCodeRow items. All rows read one shared
 * ticking time value, and each row recomputes its code only when the code step changes.
 */
package com.syrenex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrenex.res.Res
import com.syrenex.res.clipboard_label
import com.syrenex.res.cd_copied
import com.syrenex.res.home_count_totp
import com.syrenex.res.home_totp
import com.syrenex.res.qa_copied
import com.syrenex.res.search_no_results
import com.syrenex.res.totp_codes_empty
import com.syrenex.sys.epochMillis
import com.syrenex.totp.formatTotpCode

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * One-time-code pill metrics — the Notes-pill geometry reused so both pills read as a twin.
 */
private val TotpPillHeight = NotesPillHeight
/**
 * Start padding for every form. The Icon form also uses it as end padding, so the lone badge sits
 * with equal space on both sides.
 */
internal val TotpPillPad = NotesPillStart
internal val TotpPillIcon = NotesPillIcon
/**
 * Space between the badge and the text column. It is only added when a title is drawn.
 */
internal val TotpPillGap = NotesPillGap
/**
 * End padding after the title or count text. The Icon form does not use it.
 */
internal val TotpPillEnd = NotesPillEnd

/**
 * Shared by the pill badge and the empty-list graphic, so both show the same symbol.
 */
val totpIcon: ImageVector get() = Icons.Default.LockClock

/**
 * The Full form's count line: bodySmall at 11sp.
 */
internal fun totpCountStyle(t: Typography): TextStyle = t.bodySmall.copy(fontSize = 11.sp)

/**
 * Resolves both strings during composition. The count is passed twice: once to pick the plural
 * form and once to fill the format argument, so a count of 3 selects the plural variant and shows
 * 3.
 */
@Composable
fun rememberTotpPillTexts(count: Int): TotpPillTexts = TotpPillTexts(
    title = stringResource(Res.string.home_totp),
    count = pluralStringResource(Res.plurals.home_count_totp, count, count),
)

/**
 * The one-time-code-count pill — the Notes-pill twin with an accent-tinted badge holding a
 * lock clock. [TotpPillForm] picks the badge alone, badge + title, or badge + title + count.
 */
@Composable
fun TotpPill(texts: TotpPillTexts, form: TotpPillForm, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Resolved once and reused four ways: the fill at 9% alpha, the 1.5dp border, the badge circle
    // at 18% alpha, and the icon.
    val tint = AdytumBrand.TotpTone.resolve()
    Surface(
        // One announcement: badge icon + title (+ count) read as "title, count".
        modifier = modifier.pressScale(hoverShape = RoundedCornerShape(TotpPillHeight / 2), onClick = onClick)
            .clearAndSetSemantics {
                // Set for every form, so a screen reader hears the count even when only the badge
                // is drawn.
                contentDescription = "${texts.title}, ${texts.count}"
                role = Role.Button
            },
        shape = RoundedCornerShape(TotpPillHeight / 2),
        color = tint.copy(alpha = 0.09f),
        border = BorderStroke(1.5.dp, tint),
    ) {
        // The Icon form uses the start padding on both sides. The text forms end with the larger
        // TotpPillEnd.
        Row(
            Modifier.height(TotpPillHeight).padding(
                start = TotpPillPad,
                end = if (form == TotpPillForm.Icon) TotpPillPad else TotpPillEnd,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(TotpPillIcon).background(tint.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Has no content description because clearAndSetSemantics above replaces the whole
                // pill's semantics.
                Icon(totpIcon, null, Modifier.size(24.dp), tint = tint)
            }
            // The Icon form stops after the badge, with no spacer and no text column.
            if (form != TotpPillForm.Icon) {
                Spacer(Modifier.width(TotpPillGap))
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        texts.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The count line shows only in the Full form.
                    if (form == TotpPillForm.Full) {
                        Text(
                            texts.count,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = totpCountStyle(MaterialTheme.typography),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The Notes+Codes slot budget: tries each [TotpPillForm] in order, first with the notes count
 * shown, then without it, and returns whether the notes count fits plus the codes form that fits
 * within [width]. Falls back to no notes count and the icon-only codes pill.
 */
fun fitNotesAndCodes(
    notes: NotesPillTexts, codes: TotpPillTexts, width: Dp, gap: Dp,
    measurer: TextMeasurer, typography: Typography, density: Density,
): Pair<Boolean, TotpPillForm> {
    // Both notes widths are measured once before the loop because they do not depend on the codes
    // form.
    val notesCount = notes.width(measurer, typography, density, true)
    val notesNoCount = notes.width(measurer, typography, density, false)
    for (form in TotpPillForm.entries) {
        val codesW = codes.width(measurer, typography, density, form)
        // For each codes form, keeping the notes count is tried first. Example: width 300, gap 8,
        // notes with count 120, without count 80, codes form 200. Then 120+8+200=328 exceeds 300,
        // but 80+8+200=288 fits, so the result is (false, that form). A fuller codes form wins
        // over the notes count.
        if (notesCount + gap + codesW <= width) return true to form
        if (notesNoCount + gap + codesW <= width) return false to form
    }
    // Returned even when the icon-only pair still exceeds the width, so callers always get a form.
    return false to TotpPillForm.Icon
}

/**
 * The home Codes tab: the logins that can provide a code, filtered by [query], each row showing
 * the current code and its countdown off a shared ticking clock. An empty list reads "no results"
 * when the vault has codes ([hasCodes]) and the codes-empty message otherwise.
 *
 * [reordering] swaps the rows for [TotpReorderList], which persists the new order.
 */
@Composable
fun TotpCodesList(vault: VaultData, query: String, hasCodes: Boolean, reordering: Boolean) {
    // Remembered so the entries aren't rebuilt on every clock tick.
    val entries = remember(vault.logins, vault.totpOrder, query) {
        // The remember keys are the logins, the stored order and the query, so any change to one
        // of them rebuilds the filtered and ordered list.
        TotpCodes.entries(vault.logins, query, vault.totpOrder)
    }
    if (reordering) {
        // The repository is read only on the reorder path.
        val repository = LocalVaultRepository.current
        // The callback receives the rearranged entries and passes them to setTotpOrder.
        TotpReorderList(entries) { repository.setTotpOrder(it) }
        return
    }
    // Checked before the clock starts, so an empty list runs no ticking time value.
    if (entries.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(totpIcon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(if (hasCodes) Res.string.search_no_results else Res.string.totp_codes_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    // One time value shared by all rows keeps their codes and countdowns in step with each other.
    val now = rememberTickingNow()
    LazyColumn(Modifier.contentMaxWidth(), contentPadding = listBottomInset) {
        // Keyed by login id, so a row keeps its own copied state when filtering or ordering moves
        // it.
        totpRows(entries, now)
    }
}

@Composable
internal fun TotpCodeRow(entry: TotpEntry, now: Long) {
    // The platform and both strings are read during composition because the click lambda below
    // cannot call composable lookups.
    val platform = LocalPlatform.current
    val clipLabel = stringResource(Res.string.clipboard_label)
    val copiedMsg = stringResource(Res.string.qa_copied)
    val key = entry.key
    val login = entry.login
    // The step index changes only when a new code period begins, which is when remember recomputes
    // the code.
    val step = key.step(now)
    // Recomputed once per code step, not on every tick.
    val code = remember(key, step) { key.code(now) }
    // Per-row flag that switches the code colour and swaps the countdown for a check mark.
    var copied by remember { mutableStateOf(false) }
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // The colours are part of the keys, so a theme change rebuilds the styled line.
    val accountLabel = remember(login.name, login.username, onSurface, onSurfaceVariant) {
        totpLoginLine(login.name, login.username, onSurface, onSurfaceVariant)
    }
    // Reverts the copied check after a short delay.
    LaunchedEffect(copied) { if (copied) { delay(1_200); copied = false } }
    val clippedShape = RoundedCornerShape(16.dp)
    val row = Modifier.fillMaxWidth()
        .pressHighlight(clippedShape) {
            // Copies a code computed at tap time rather than the displayed one.
            if (platform.copyToClipboard(clipLabel, key.code(epochMillis()))) {
                copied = true
                // The in-app message is skipped when the platform shows its own copy confirmation,
                // so the user does not see two notices.
                if (!platform.showsSystemCopyConfirmation()) platform.showMessage(copiedMsg)
            }
        }
    Row(row.padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarTile(login.name, colorKey = login.colorKey, url = login.url)
        Spacer(Modifier.width(14.dp))
        // Weight 1f takes the remaining width, so the countdown or check mark stays at the row's
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(accountLabel, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(
                formatTotpCode(code),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
                color = if (copied) MaterialTheme.colorScheme.primary else onSurface,
                softWrap = false,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The check mark sits in a fixed 30dp box while copied is true.
        if (copied) {
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Check, stringResource(Res.string.cd_copied), tint = MaterialTheme.colorScheme.primary)
            }
        } else {
            // The countdown gets the seconds left in the current period and the period length.
            TotpCountdown(key.secondsLeft(now), key.period)
        }
    }
}
