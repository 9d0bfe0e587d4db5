/*
 * The browse screen: one tab per BrowseTab (logins, cards, IDs, categories, notes, codes), each
 * filtered by the screen's search query, with an add button for the shown tab. Also the pieces its
 * tabs draw: the ID card face, the folded note card, and the list width and bottom inset the tab
 * lists share.
 */
package com.syrenex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrenex.res.Res
import com.syrenex.res.browse_empty_cards
import com.syrenex.res.browse_empty_categories
import com.syrenex.res.browse_empty_ids
import com.syrenex.res.browse_empty_notes
import com.syrenex.res.cd_back
import com.syrenex.res.note_untitled
import com.syrenex.res.search_no_results
import com.syrenex.res.totp_reorder
import com.syrenex.res.vault_empty
import com.syrenex.sys.epochMillis
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The widest a list column gets on a wide window; it stays centred. */
private val ContentMaxWidth = 720.dp

/** Full width up to [ContentMaxWidth], centred in wider space. */
fun Modifier.contentMaxWidth(): Modifier =
    fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = ContentMaxWidth).fillMaxWidth()

/** Room below a tab list's last row, so the add button does not cover it. */
val listBottomInset = PaddingValues(start = 12.dp, end = 12.dp, bottom = 88.dp)

/**
 * Browses one collection per tab; [category] is the BrowseTab key the screen opens on. The two
 * scopes, when given, morph the tabs from the home tiles.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowseScreen(
    category: String?,
    onHome: () -> Unit,
    onOpenLogin: (LoginItem) -> Unit,
    onEditLogin: (LoginItem) -> Unit,
    onOpenCard: (CardItem) -> Unit,
    onOpenId: (IdItem) -> Unit,
    onOpenCategory: (Category) -> Unit,
    onAdd: (BrowseTab) -> Unit,
    onOpenNote: (String) -> Unit,
    sharedScope: SharedTransitionScope? = null,
    animatedScope: AnimatedVisibilityScope? = null,
) {
    // The vault flow may hold null, and an empty VaultData stands in for it, so every tab below
    // shows its empty message rather than failing.
    val repository = LocalVaultRepository.current
    val vault = repository.vault.collectAsState().value ?: VaultData()
    // The tab is saved as its key string, keyed on [category], so a new category argument resets
    // the tab while rotation or process restore keeps the user's choice. Passing the input through
    // fromKey and back to .key stores the key of the tab fromKey settles on, whether [category] is
    // null, empty or a real key.
    var tabKey by rememberSaveable(category) { mutableStateOf(BrowseTab.fromKey(category ?: "").key) }
    val tab = BrowseTab.fromKey(tabKey)
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var reordering by rememberSaveable { mutableStateOf(false) }
    // Not saved: it only counts how often typing has opened the search. InlineSearchField receives
    // it, so each bump is a new value it can react to.
    var focusSignal by remember { mutableIntStateOf(0) }
    // Closing also clears the query, so every tab goes back to its full, unfiltered list.
    val closeSearch = {
        searching = false
        query = ""
    }
    // The returned modifier is applied to the whole Scaffold. Typed text becomes the query, opens
    // the search bar and bumps focusSignal so the field takes focus. It is turned off while codes
    // are being reordered, because search and reorder mode exclude each other.
    val typing = typeToSearch(searching, enabled = !reordering) {
        query = it
        searching = true
        focusSignal++
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().then(typing),
        topBar = {
            TopAppBar(
                title = {
                    if (searching) {
                        // While searching, the title slot holds the live search field in place of
                        // the tab title. The query set here feeds every tab's filter below.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ComposableSingletons.BrowseScreen.searchFieldIcon()
                            Spacer(Modifier.width(12.dp))
                            InlineSearchField(
                                query = query,
                                onQueryChange = { query = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = MaterialTheme.typography.titleMedium,
                                focusSignal = focusSignal,
                            )
                        }
                    } else {
                        // Ellipsised to one line so a long localized title leaves room for the
                        // action icons.
                        Text(stringResource(tab.titleRes), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onHome, modifier = Modifier.handCursor()) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.cd_back))
                    }
                },
                actions = {
                    if (searching) {
                        // Shown only while searching; it runs closeSearch, which also empties the
                        // query.
                        IconButton(onClick = closeSearch, modifier = Modifier.handCursor()) {
                            ComposableSingletonsHomeScreen.closeSearchIcon()
                        }
                    } else if (!reordering) {
                        // Hidden during reordering, so a search cannot be opened over a list being
                        // rearranged.
                        IconButton(onClick = { searching = true }, modifier = Modifier.handCursor()) {
                            ComposableSingletons.BrowseScreen.searchIcon()
                        }
                    }
                    // Reordering works on the whole list, so it closes the search first.
                    if (tab == BrowseTab.Codes && TotpCodes.count(vault.logins) > 1) {
                        // Only offered on the codes tab when there are at least two codes, since
                        // one code has nothing to reorder. The same tap enters reorder mode and
                        // leaves it, and the icon switches between swap and check to match.
                        IconButton(
                            onClick = {
                                closeSearch()
                                reordering = !reordering
                            },
                            modifier = Modifier.handCursor(),
                        ) {
                            Icon(
                                if (reordering) Icons.Default.Check else Icons.Default.SwapVert,
                                stringResource(Res.string.totp_reorder),
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { onAdd(tab) },
                modifier = Modifier.handCursor(),
                content = ComposableSingletons.BrowseScreen.addIcon,
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The row's index is the tab's ordinal. This matches because the row below lists
            // BrowseTab.entries in declaration order.
            PrimaryScrollableTabRow(selectedTabIndex = tab.ordinal, edgePadding = 12.dp) {
                // A tab switch keeps the search query but always ends reorder mode. Each tab
                // carries the shared-element modifier keyed by its tab key, so it can morph from
                // the matching home tile when both scopes are given.
                BrowseTab.entries.forEach { t ->
                    Tab(
                        selected = t == tab,
                        onClick = {
                            tabKey = t.key
                            reordering = false
                        },
                        modifier = Modifier.categoryShared(
                            t.key, t.ordinal, sharedScope, animatedScope,
                            navContentEnter(t.ordinal), navContentExit(t.ordinal),
                        ).handCursor(),
                        text = { Text(stringResource(t.labelRes), maxLines = 1) },
                        icon = { Icon(t.icon, null) },
                    )
                }
            }
            // Each branch filters its collection by the query before the empty check. EmptyTab
            // then uses the unfiltered collection to choose the message: with 3 cards and a query
            // matching none, the filtered list is empty but vault.cards is not, so "no results" is
            // shown.
            when (tab) {
                BrowseTab.Logins -> LoginsTab(vault, query, onOpenLogin, onEditLogin)
                BrowseTab.Cards -> {
                    // The card type labeler is passed to the search, so the query can match a
                    // card's type label as well as its own fields.
                    val cards = VaultSearch.cards(vault.cards, query, rememberCardTypeLabeler())
                    if (cards.isEmpty()) EmptyTab(vault.cards.isEmpty(), Res.string.browse_empty_cards)
                    else LazyColumn(Modifier.contentMaxWidth(), contentPadding = listBottomInset) {
                        // Rows are keyed by card id, so Compose keeps each row's state with its
                        // card when filtering changes positions.
                        items(cards.size, key = { cards[it].id }) { i -> CardRow(cards[i]) { onOpenCard(cards[i]) } }
                    }
                }
                BrowseTab.Ids -> {
                    // As with cards, the ID type labeler lets the query match an ID's type label.
                    val ids = VaultSearch.ids(vault.ids, query, rememberIdTypeLabeler())
                    // The per-item content is rebuilt only when the filtered list or the callback
                    // changes, not on every recomposition.
                    val content = remember(ids, onOpenId) { IdsListItemContent(ids, onOpenId) }
                    if (ids.isEmpty()) EmptyTab(vault.ids.isEmpty(), Res.string.browse_empty_ids)
                    else LazyColumn(
                        Modifier.contentMaxWidth(),
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The key lookup reads each ID's id, so rows follow their items across
                        // filtering. The content-type lookup lets the lazy list reuse compositions
                        // between items of the same type.
                        items(
                            ids.size,
                            key = IdsListKeyLookup({ it.id }, ids),
                            contentType = IdsListContentTypeLookup(IdsListDefaultContentType, ids),
                        ) { i -> content(this, i) }
                    }
                }
                BrowseTab.Categories -> {
                    // Categories are filtered without a labeler; the search works from the
                    // category's own fields.
                    val categories = VaultSearch.categories(vault.categories, query)
                    if (categories.isEmpty()) EmptyTab(vault.categories.isEmpty(), Res.string.browse_empty_categories)
                    else LazyColumn(Modifier.contentMaxWidth(), contentPadding = listBottomInset) {
                        // Each row shows how many logins belong to its category. The count is
                        // taken from all logins, so it does not shrink while a search is active.
                        items(categories.size) { i ->
                            val c = categories[i]
                            CategoryRow(c, loginCount(vault.logins, c), onClick = { onOpenCategory(c) })
                        }
                    }
                }
                BrowseTab.Notes -> {
                    // Taken once per notes change: which reminders still count as upcoming.
                    val now = remember(vault.notes) { epochMillis() }
                    // Filtering happens first, then ordering against the same now that decides
                    // which reminders count as upcoming.
                    val notes: List<Any> = NoteOrder.sorted(VaultSearch.notes(vault.notes, query), now)
                    // Rebuilt only when the ordered notes, now or the callback change.
                    val content = remember(notes, now, onOpenNote) { NotesGridItemContent(notes, now, onOpenNote) }
                    // GridCells.Adaptive(160.dp) fits as many columns of at least 160 dp as the
                    // width allows; at the 720 dp cap with 16 dp side padding, that is 4 columns.
                    if (notes.isEmpty()) EmptyTab(vault.notes.isEmpty(), Res.string.browse_empty_notes)
                    else LazyVerticalGrid(
                        GridCells.Adaptive(160.dp),
                        Modifier.contentMaxWidth(),
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys cast each element to NoteItem to read its id, so every entry in
                        // notes must be a NoteItem.
                        items(
                            notes.size,
                            key = NotesGridKeyLookup({ (it as NoteItem).id }, notes),
                            contentType = NotesGridContentTypeLookup(NotesGridDefaultContentType, notes),
                        ) { i -> content(this, i) }
                    }
                }
                // The list is told whether any codes exist at all (more than 0). The reorder
                // button above needs more than 1.
                BrowseTab.Codes -> TotpCodesList(vault, query, TotpCodes.count(vault.logins) > 0, reordering)
            }
        }
    }
}

/** The logins tab: favourites first, each row opening the login or, from its menu, its form. */
@Composable
private fun LoginsTab(
    vault: VaultData,
    query: String,
    onOpenLogin: (LoginItem) -> Unit,
    onEditLogin: (LoginItem) -> Unit,
) {
    // Favourites are moved to the front after filtering, so the favourites-first order holds in
    // search results too.
    val logins = VaultSearch.logins(vault.logins, query).favoritesFirst()
    if (logins.isEmpty()) {
        EmptyTab(vault.logins.isEmpty(), Res.string.vault_empty)
        return
    }
    LazyColumn(Modifier.contentMaxWidth(), contentPadding = listBottomInset) {
        // Rows are keyed by login id; the index argument of the lookup lambda is ignored.
        items(logins.size, key = LoginRowsKeyLookup({ _, l -> l.id }, logins)) { i ->
            val login = logins[i]
            // Each row's open and edit actions are remembered per login and callback, so the row
            // receives the same action objects across recompositions as long as neither changes.
            LoginRow(
                login,
                remember(onOpenLogin, login) { LoginOpenAction(onOpenLogin, login) },
                remember(onEditLogin, login) { LoginEditAction(onEditLogin, login) },
            )
        }
    }
}

/** How many logins sit in [category], by name or by id. */
internal fun loginCount(logins: List<LoginItem>, category: Category): Int =
    logins.count { it.category == category.name || (category.id.isNotBlank() && it.categoryId == category.id) }

/** A tab with nothing to list: [empty] when the collection has nothing, otherwise "no results". */
@Composable
internal fun EmptyTab(collectionEmpty: Boolean, empty: StringResource) {
    // The box fills the space under the tab row, so the message sits in its centre.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            stringResource(if (collectionEmpty) empty else Res.string.search_no_results),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * An ID drawn as a card in its type's colour: type, name, document number and expiry. When
 * [clickable], the card opens through [onClick].
 */
@Composable
fun IdCardFace(id: IdItem, modifier: Modifier, clickable: Boolean, onClick: () -> Unit) {
    // The card's colour comes from its type and colour key, and the ink colour is chosen to
    // contrast with it.
    val shape = RoundedCornerShape(16.dp)
    val face = AvatarPalette.idColor(id.type, id.colorKey)
    val ink = AvatarPalette.onColor(face)
    // The aspect ratio 1.586 is that of an ID-1 (bank-card sized) card. The width caps at 420 dp
    // and the height follows: 420 dp wide gives about 265 dp tall. The clip comes before the
    // background and the press highlight, so both stay inside the rounded corners.
    Column(
        modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .aspectRatio(1.586f)
            .clip(shape)
            .background(face)
            .then(if (clickable) Modifier.pressHighlight(shape, onClick = onClick) else Modifier)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(idIcon(id.type), null, Modifier.size(22.dp), tint = ink)
            Spacer(Modifier.width(10.dp))
            Text(idTypeLabel(id.type), color = ink, style = MaterialTheme.typography.titleSmall)
        }
        // The weighted spacer takes all free height, pushing the name and number to the bottom of
        // the card under the type row.
        Spacer(Modifier.weight(1f))
        Text(
            id.name,
            color = ink,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The number takes the remaining row width, so the expiry, when present, sits at the
            // right edge; a long number is cut at one line.
            Text(
                id.documentNumber,
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                letterSpacing = 2.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // A blank expiry draws nothing, and the number keeps the full row.
            if (id.expiry.isNotBlank()) {
                Text(id.expiry, color = ink.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The fold of a note card, drawn over its cut corner. */
private val NoteFold = 18.dp

/**
 * A note as a letter in its colour, its top-right corner folded: the title, the text when the note
 * shows it, and the reminder when one is still ahead of [now].
 */
@Composable
fun NoteLetterCard(note: NoteItem, now: Long, onOpen: () -> Unit) {
    // The shape is remembered once per composition, since it depends only on constants.
    val shape = remember { FoldedPageShape(NoteFold, 16.dp) }
    // A surface luminance below 0.5 counts as a dark theme and picks the dark tone of the note
    // colour.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // A note with an empty colour key gets the default colour.
    val paper = NoteColors.tone(note.colorKey.ifEmpty { NoteColors.DEFAULT_KEY }, dark)
    val ink = AvatarPalette.onColor(paper)
    // Only a reminder strictly after now is shown; one equal to or before now counts as past and
    // is hidden. Because now is fixed per notes change, a reminder can stay visible after its time
    // until the notes change.
    val reminder = note.reminderAt?.takeIf { it > now }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .clip(shape)
            .background(paper)
            .pressHighlight(shape, onClick = onOpen),
    ) {
        // The folded-over flap, a shade darker than the page.
        Canvas(Modifier.align(Alignment.TopEnd).size(NoteFold)) {
            // The triangle runs from the square's top-left to its bottom-right and back along the
            // bottom edge. That is its lower-left half, the flap folded over the corner the shape
            // cuts away.
            val flap = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
                close()
            }
            drawPath(flap, Color.Black.copy(alpha = 0.22f))
        }
        // The end padding adds the fold's size, so the title never runs under the flap.
        Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp + NoteFold, bottom = 16.dp)) {
            Text(
                note.title.ifBlank { stringResource(Res.string.note_untitled) },
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The body shows only when the note asks for it and has visible text, and it is cut at
            // 5 lines.
            if (note.showText && note.body.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    note.body,
                    color = ink.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (reminder != null) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Notifications, null, Modifier.size(14.dp), tint = ink)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        reminderLabel(reminder, now, LocalAppLocale.current),
                        color = ink,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
