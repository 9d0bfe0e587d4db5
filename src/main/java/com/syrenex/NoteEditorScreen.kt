/*
 * The note editor: title and body on the note's own colour, a reminder chip that opens a date and
 * then a time picker, whether the card shows the text, a colour menu and delete. The draft is
 * saved 600 ms after the last change, when the screen stops and when the user leaves; saveDraft
 * writes the note and reschedules its reminder.
 */
package com.syrenex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.syrenex.res.Res
import com.syrenex.res.action_cancel
import com.syrenex.res.action_change_color
import com.syrenex.res.action_ok
import com.syrenex.res.cd_back
import com.syrenex.res.cd_clear
import com.syrenex.res.cd_delete
import com.syrenex.res.note_body_hint
import com.syrenex.res.note_delete_body
import com.syrenex.res.note_delete_title
import com.syrenex.res.note_no_reminder
import com.syrenex.res.note_show_text
import com.syrenex.res.note_title_hint
import com.syrenex.sys.epochMillis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

/**
 * Writes the draft as a [NoteItem] unless it matches the saved note or the note was deleted, then
 * reschedules its reminder and makes it the new baseline.
 */
internal suspend fun saveDraft(draft: NoteDraft, repository: VaultRepository, platform: Platform) {
    // Returns without writing if the note was deleted on this screen, so a save that fires after
    // the delete cannot write it again. It also returns when matchesSaved reports no change, so a
    // debounce, a stop and a leave after one edit cause at most one write.
    if (draft.deleted || draft.matchesSaved()) return
    // One clock reading is used three times: as modifiedAt, as createdAt for a note never saved
    // before, and as the time handed to the reminder update. All three therefore agree.
    val now = epochMillis()
    val note = NoteItem(
        id = draft.id,
        title = draft.title,
        body = draft.body,
        reminderAt = draft.reminderAt,
        colorKey = draft.colorKey,
        createdAt = draft.saved?.createdAt ?: now,
        modifiedAt = now,
        showText = draft.showText,
    )
    // The write runs on the IO dispatcher. runCatching turns anything it throws into a failed
    // Result, so the error never reaches the coroutine that called saveDraft.
    val written = runCatching { withContext(Dispatchers.IO) { repository.upsertNote(note) } }
    // On failure, saved keeps the previous note and the reminder is not rescheduled. Only the
    // status records what happened.
    if (written.isFailure) {
        draft.status = SaveStatus.FAILED
        return
    }
    // The reminder is updated only after the note is on disk. It gets the same now that stamped
    // the note.
    platform.reminders.update(note, now)
    // saved is set last, after both the write and the reschedule, so it only ever holds a note
    // that was written.
    draft.saved = note
    draft.status = SaveStatus.SAVED
}

/**
 * Edits go straight into the remembered draft. Leaving by the arrow or by system back saves first
 * and only then calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteEditorScreen(noteId: String, onBack: () -> Unit) {
    val repository = LocalVaultRepository.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // The draft is keyed on noteId, so recomposition keeps the same draft and a different note
    // gets a new one. A note with that id in the current vault snapshot becomes the saved
    // baseline. Otherwise (a new note, or an empty or absent vault) the baseline is null and the
    // colour comes from keyForNew with the note count, e.g. 3 existing notes pass 3.
    val draft = remember(noteId) {
        val notes = repository.vault.value?.notes.orEmpty()
        NoteDraft(noteId, notes.firstOrNull { it.id == noteId }, NoteColors.keyForNew(notes.size))
    }

    // Every edit restarts the wait, so the draft is written once the typing pauses.
    val keys = listOf(draft.title, draft.body, draft.reminderAt, draft.colorKey, draft.showText)
    // The key is a list, so it compares by its elements. A change to any of the five values
    // restarts the block, while a recomposition with equal values leaves the running block alone.
    LaunchedEffect(keys) { noteEditorSaveDraft(draft, repository, platform) }

    // Saving on ON_STOP writes the draft when the screen stops without the back action being used.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the draft, so the observer is registered again if either changes.
    DisposableEffect(lifecycleOwner, draft) {
        // The observer callback cannot suspend, so the save is launched in the screen's scope.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) scope.launch { saveDraft(draft, repository, platform) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // NoteEditorDisposable is what the effect returns as its disposal result.
        NoteEditorDisposable(lifecycleOwner, observer)
    }

    // The save is awaited before onBack runs, so the last edits are written before the screen
    // goes. A pending debounced save makes no second write when matchesSaved finds nothing new.
    val leave: () -> Unit = {
        scope.launch {
            saveDraft(draft, repository, platform)
            onBack()
        }
    }
    // System back takes the same path as the arrow.
    BackHandler(onBack = leave)

    // These three flags choose what is open on top of the editor: the colour menu, the reminder
    // picker and the delete confirmation.
    var colorsOpen by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The note colour is chosen for a dark or light theme. A background luminance below 0.5 counts
    // as dark, e.g. a near-black background at 0.02 picks the dark tone.
    val tone = NoteColors.tone(draft.colorKey, MaterialTheme.colorScheme.background.luminance() < 0.5f)
    // Text and icons take the contrasting colour AvatarPalette gives for the tone, so they read on
    // the chosen note colour.
    val ink = AvatarPalette.onColor(tone)
    // The scaffold and the top bar share the tone, so the whole screen takes the note's colour.
    Scaffold(
        containerColor = tone,
        contentColor = ink,
        topBar = {
            TopAppBar(
                title = {},
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = tone,
                    navigationIconContentColor = ink,
                    actionIconContentColor = ink,
                ),
                navigationIcon = {
                    IconButton(onClick = leave, modifier = Modifier.handCursor()) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.cd_back))
                    }
                },
                actions = {
                    IconToggleButton(
                        checked = draft.showText,
                        onCheckedChange = { draft.showText = it },
                        modifier = Modifier.handCursor(),
                        colors = IconButtonDefaults.iconToggleButtonColors(contentColor = ink.copy(alpha = 0.5f), checkedContentColor = ink),
                    ) {
                        // Unchecked, the icon is drawn at half the opacity of ink; checked, at
                        // full ink. This shows whether the card displays the text.
                        Icon(Icons.AutoMirrored.Filled.Notes, stringResource(Res.string.note_show_text))
                    }
                    Box {
                        // The palette button only opens the menu. The choice is made in
                        // NoteColorRow below.
                        IconButton(onClick = { colorsOpen = true }, modifier = Modifier.handCursor()) {
                            Icon(Icons.Default.Palette, stringResource(Res.string.action_change_color))
                        }
                        DropdownMenu(expanded = colorsOpen, onDismissRequest = { colorsOpen = false }) {
                            // A picked swatch sets the draft colour and closes the menu. The
                            // colour is one of the save keys, so it restarts the debounced save.
                            NoteColorRow(draft.colorKey) {
                                draft.colorKey = it
                                colorsOpen = false
                            }
                        }
                    }
                    IconButton(onClick = { confirmDelete = true }, modifier = Modifier.handCursor()) {
                        // This only opens the confirmation. Nothing is removed until the user
                        // confirms.
                        Icon(Icons.Default.DeleteOutline, stringResource(Res.string.cd_delete))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 8.dp).verticalScroll(rememberScrollState()),
        ) {
            // Clearing only changes the draft. The reminder is updated when the draft is next
            // saved.
            ReminderChip(draft.reminderAt, ink, onPick = { picking = true }, onClear = { draft.reminderAt = null })
            // Title and body write straight into the draft and so feed the save keys above.
            NoteField(draft.title, { draft.title = it }, stringResource(Res.string.note_title_hint), ink, MaterialTheme.typography.headlineSmall)
            NoteField(draft.body, { draft.body = it }, stringResource(Res.string.note_body_hint), ink, MaterialTheme.typography.bodyLarge)
        }
    }

    // The picker is seeded with the current reminder. For a note without one, it gets
    // defaultReminderTime of now.
    if (picking) {
        ReminderPicker(
            at = draft.reminderAt ?: defaultReminderTime(epochMillis()),
            onPicked = {
                draft.reminderAt = it
                picking = false
            },
            onDismiss = { picking = false },
        )
    }
    if (confirmDelete) {
        // On confirm, deleted is set before the note is removed. Any save still pending, or the
        // save that leaving would trigger, then returns early instead of writing the note back.
        // The reminder is removed and the screen closes without saving.
        DeleteConfirmDialog(
            title = stringResource(Res.string.note_delete_title),
            body = stringResource(Res.string.note_delete_body),
            onConfirm = {
                confirmDelete = false
                draft.deleted = true
                repository.deleteNote(draft.id)
                platform.reminders.remove(draft.id)
                onBack()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** The note colours as a row of swatches; the current one is ringed. */
@Composable
private fun NoteColorRow(selected: String, onPick: (String) -> Unit) {
    // The same luminance rule as the editor is used, so the swatches match the tones the editor
    // shows.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One 32 dp circle per key, in the order of NoteColors.keys. The selected key gets a ring
        // in onSurface and the others a transparent one.
        for (key in NoteColors.keys) {
            Box(
                Modifier
                    .size(32.dp)
                    .background(NoteColors.tone(key, dark), CircleShape)
                    .border(2.dp, if (key == selected) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)
                    .handCursor()
                    .clickable { onPick(key) },
            )
        }
    }
}

/** The reminder as a chip: its label, or "no reminder", opening the picker; a set one can be cleared. */
@Composable
private fun ReminderChip(at: Long?, ink: Color, onPick: () -> Unit, onClear: () -> Unit) {
    // The label is worked out against the current time and the app locale on each composition. A
    // null reminder shows the no-reminder text and has no clear icon.
    AssistChip(
        onClick = onPick,
        label = { Text(if (at != null) reminderLabel(at, epochMillis(), LocalAppLocale.current) else stringResource(Res.string.note_no_reminder)) },
        leadingIcon = { Icon(Icons.Default.Alarm, null, Modifier.size(18.dp)) },
        trailingIcon = if (at == null) null else {
            {
                // The close icon has its own clickable, apart from the chip's onPick, so tapping
                // it clears the reminder.
                Icon(
                    Icons.Default.Close,
                    stringResource(Res.string.cd_clear),
                    Modifier.size(18.dp).handCursor().clickable(onClick = onClear),
                )
            }
        },
        colors = AssistChipDefaults.assistChipColors(labelColor = ink, leadingIconContentColor = ink, trailingIconContentColor = ink),
        modifier = Modifier.padding(horizontal = 8.dp).handCursor(),
    )
}

/**
 * A borderless field: the container and indicator are transparent so the note colour shows
 * through. Text, cursor and the placeholder (at 60% opacity) use ink.
 */
@Composable
private fun NoteField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    ink: Color,
    style: androidx.compose.ui.text.TextStyle,
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(hint, style = style, color = ink.copy(alpha = 0.6f)) },
        textStyle = style,
        modifier = Modifier.fillMaxWidth(),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedTextColor = ink,
            unfocusedTextColor = ink,
            cursorColor = ink,
        ),
    )
}

/**
 * Picks a reminder: first the day (today or later), then the time on it; [at] seeds both.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderPicker(at: Long, onPicked: (Long) -> Unit, onDismiss: () -> Unit) {
    // Null while the day is being chosen. Once atPickedDay's result is stored here, the dialog
    // switches to the time step.
    var pickedDay by remember { mutableStateOf<Long?>(null) }
    // Both labels are read once and shared by the buttons of both steps.
    val ok = stringResource(Res.string.action_ok)
    val cancel = stringResource(Res.string.action_cancel)
    val day = pickedDay
    if (day == null) {
        // today is remembered once, so the lower bound stays fixed while the dialog is open. Any
        // day whose UTC millis fall before it cannot be selected.
        val today = remember { pickerToday() }
        val state = rememberDatePickerState(
            initialSelectedDateMillis = pickerDay(at),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= today
            },
        )
        // If nothing is selected on confirm, the day of at is used.
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { pickedDay = atPickedDay(at, state.selectedDateMillis ?: pickerDay(at)) }) { Text(ok) }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text(cancel) } },
        ) { DatePicker(state) }
    } else {
        // The time picker starts at the hour and minute of the picked-day value, in the clock
        // style the platform reports.
        val state = rememberTimePickerState(localHour(day), localMinute(day), LocalPlatform.current.is24HourClock())
        // Only this confirm reports a value. It combines the day with the chosen hour and minute
        // through atPickedTime. Dismissing at either step drops both choices.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { onPicked(atPickedTime(day, state.hour, state.minute)) }) { Text(ok) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(cancel) } },
            text = { TimePicker(state) },
        )
    }
}
