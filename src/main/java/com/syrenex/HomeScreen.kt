/*
 * The home screen: the wordmark and a greeting, one tile per HomeCategory with its count, the
 * notes and codes pills sized to fit side by side, the favourite logins, and a search over the
 * whole vault. Each tile and pill morphs into its browse tab when the scopes are given.
 */
package com.syrenex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrenex.res.Res
import com.syrenex.res.favorites_title
import com.syrenex.res.home_count_cards
import com.syrenex.res.home_count_categories
import com.syrenex.res.home_count_ids
import com.syrenex.res.home_count_logins
import com.syrenex.res.home_count_notes
import com.syrenex.res.home_greeting
import com.syrenex.res.home_greeting_anonymous
import com.syrenex.res.nav_cards
import com.syrenex.res.nav_categories
import com.syrenex.res.nav_ids
import com.syrenex.res.nav_logins
import com.syrenex.res.nav_notes
import com.syrenex.res.search_no_results
import com.syrenex.sys.epochMillis
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** The home tiles, in the order of their browse tabs (the index staggers their morph). */
private val homeCategories = listOf(
    HomeCategory(BrowseTab.Logins.key, Res.string.nav_logins, Res.string.home_count_logins, { it.logins.size }, BrowseTab.Logins.icon, AdytumBrand.LoginsTone),
    HomeCategory(BrowseTab.Cards.key, Res.string.nav_cards, Res.string.home_count_cards, { it.cards.size }, BrowseTab.Cards.icon, AdytumBrand.Espresso),
    HomeCategory(BrowseTab.Ids.key, Res.string.nav_ids, Res.string.home_count_ids, { it.ids.size }, BrowseTab.Ids.icon, AdytumBrand.Mocha),
    HomeCategory(BrowseTab.Categories.key, Res.string.nav_categories, Res.string.home_count_categories, { it.categories.size }, BrowseTab.Categories.icon, AdytumBrand.CategoriesTone),
)

/** Space between the two pills. */
private val PillGap = 12.dp

/**
 * Pairs a home tile or pill with its browse tab through [categorySharedKey], so one morphs into
 * the other; a no-op without both scopes.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun Modifier.categoryShared(
    key: String,
    index: Int,
    sharedScope: SharedTransitionScope?,
    visibilityScope: AnimatedVisibilityScope?,
    enter: EnterTransition,
    exit: ExitTransition,
): Modifier {
    // Without both scopes the modifier is returned unchanged, so the tile or pill draws with no
    // shared morph.
    if (sharedScope == null || visibilityScope == null) return this
    // The browse tab must build its bounds from the same categorySharedKey(key) for the two to
    // pair up.
    val state = sharedScope.rememberSharedContentState(categorySharedKey(key))
    // sharedBounds is a member extension of SharedTransitionScope, so it is called inside
    // with(sharedScope). There, this is the scope, and this@categoryShared names the incoming
    // modifier.
    return with(sharedScope) {
        // index goes to categoryBoundsTransform, so each tile's bounds can move on their own
        // timing.
        this@categoryShared.sharedBounds(
            state,
            visibilityScope,
            enter = enter,
            exit = exit,
            boundsTransform = categoryBoundsTransform(index),
        )
    }
}

/**
 * Builds one of two bodies from the saved searching flag: the search results, or the dashboard of
 * tiles, pills and favourites. Every callback is passed through to a child unchanged.
 */
@Composable
fun HomeScreen(
    sharedScope: SharedTransitionScope?,
    visibilityScope: AnimatedVisibilityScope?,
    userName: String,
    onBrowse: (String) -> Unit,
    onCategoryContents: (String) -> Unit,
    onLoginDetail: (LoginItem) -> Unit,
    onLoginForm: (LoginItem) -> Unit,
    onCardDetail: (CardItem) -> Unit,
    onIdDetail: (IdItem) -> Unit,
    onSettings: () -> Unit,
    onNotes: () -> Unit,
    onNoteEditor: (NoteItem) -> Unit,
    onTotpCodes: () -> Unit,
) {
    // A null vault renders as an empty VaultData, so every count is 0 and no favourites show.
    val vault = LocalVaultRepository.current.vault.collectAsState().value ?: VaultData()
    // The search flag and the query are saveable, so an open search and its text survive
    // recreation.
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Only changes to this counter matter. It is bumped each time typed text opens the search, so
    // InlineSearchField gets a new value even when search is already open.
    var focusSignal by remember { mutableIntStateOf(0) }
    // The callback replaces the query with the text it receives, opens search and bumps
    // focusSignal.
    val typing = typeToSearch(searching) {
        query = it
        searching = true
        focusSignal++
    }
    // The typing modifier sits on the whole column, so it is applied to the screen's full area.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).then(typing),
    ) {
        Row(
            Modifier.contentMaxWidth().height(64.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When searching, the top bar becomes icon, field and a close button.
            if (searching) {
                Spacer(Modifier.width(12.dp))
                ComposableSingletonsHomeScreen.searchIcon()
                Spacer(Modifier.width(12.dp))
                InlineSearchField(
                    query = query,
                    onQueryChange = { query = it },
                    modifier = Modifier.weight(1f),
                    textStyle = MaterialTheme.typography.titleMedium,
                    focusSignal = focusSignal,
                )
                // Closing also clears the query, so the next search starts empty.
                IconButton(
                    onClick = {
                        searching = false
                        query = ""
                    },
                    modifier = Modifier.handCursor(),
                    content = ComposableSingletonsHomeScreen.closeSearchIcon,
                )
            } else {
                // The weighted spacer pushes the search and settings buttons to the end of the
                // bar.
                Spacer(Modifier.weight(1f))
                IconButton(
                    onClick = { searching = true },
                    modifier = Modifier.handCursor(),
                    content = ComposableSingletonsHomeScreen.searchIcon,
                )
                IconButton(
                    onClick = onSettings,
                    modifier = Modifier.handCursor(),
                    content = ComposableSingletonsHomeScreen.settingsIcon,
                )
            }
        }
        // The results replace the dashboard; return@Column stops the column before the list below
        // is built.
        if (searching) {
            HomeSearchResults(vault, query, onCategoryContents, onLoginDetail, onLoginForm, onCardDetail, onIdDetail, onNoteEditor)
            return@Column
        }
        // Favourites are ordered by favoriteAt, largest first.
        val favorites = vault.logins.filter { it.favorite }.sortedByDescending { it.favoriteAt }
        LazyColumn(
            Modifier.contentMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        ) {
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    AdytumWordmark(
                        wordmarkSharedModifier(sharedScope, visibilityScope),
                        nameSize = 40.sp,
                        subtitleSize = 12.sp,
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(
                        if (userName.isBlank()) stringResource(Res.string.home_greeting_anonymous)
                        else stringResource(Res.string.home_greeting, userName),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(20.dp))
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // chunked(2) puts the four categories in two rows. row * 2 + col gives back
                    // each tile's place in homeCategories; for example, row 1, col 0 is 2 (Ids),
                    // which staggers the morph. With an odd count, the last row has one tile
                    // filling the width.
                    homeCategories.chunked(2).forEachIndexed { row, pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            pair.forEachIndexed { col, category ->
                                CategoryTile(
                                    category, row * 2 + col, vault, onBrowse, sharedScope, visibilityScope,
                                    Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            item { HomePills(vault, onNotes, onTotpCodes, sharedScope, visibilityScope) }
            if (favorites.isNotEmpty()) {
                item {
                    Text(
                        stringResource(Res.string.favorites_title),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 8.dp, top = 24.dp, bottom = 4.dp),
                    )
                }
                // Rows are keyed by login id, so a row keeps its state when favourites are
                // reordered.
                items(favorites.size, key = LoginRowsKeyLookup({ _, l -> l.id }, favorites)) { i ->
                    val login = favorites[i]
                    // Each action is remembered per callback and login, so the same instance is
                    // passed while both stay the same.
                    LoginRow(
                        login,
                        remember(onLoginDetail, login) { LoginOpenAction(onLoginDetail, login) },
                        remember(onLoginForm, login) { LoginEditAction(onLoginForm, login) },
                    )
                }
            }
        }
    }
}

/** One category tile: its icon, count and title on its tone; opens the category's tab. */
@Composable
private fun CategoryTile(
    category: HomeCategory,
    index: Int,
    vault: VaultData,
    onBrowse: (String) -> Unit,
    sharedScope: SharedTransitionScope?,
    visibilityScope: AnimatedVisibilityScope?,
    modifier: Modifier,
) {
    // ink is picked for the resolved tone, so the icon and texts are drawn in one colour that goes
    // with the tile.
    val tone = category.tone.resolve()
    val ink = AvatarPalette.onColor(tone)
    val count = category.count(vault)
    // The count string is the tile's whole spoken label, because clearAndSetSemantics below drops
    // the semantics of the icon and texts.
    val description = stringResource(category.countRes, count)
    val shape = RoundedCornerShape(20.dp)
    // categoryShared comes first, so the shared bounds cover the pressed, clipped and coloured
    // tile. clip comes before background so the tone fills the rounded shape, and the padding is
    // applied last, inside the tone.
    Column(
        modifier
            .categoryShared(category.key, index, sharedScope, visibilityScope, cardContentEnter(index), cardContentExit(index))
            .pressScale { onBrowse(category.key) }
            .clearAndSetSemantics {
                contentDescription = description
                role = Role.Button
            }
            .clip(shape)
            .background(tone)
            .padding(16.dp),
    ) {
        Icon(category.icon, null, Modifier.size(24.dp), tint = ink)
        Spacer(Modifier.height(12.dp))
        Text(count.toString(), color = ink, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(category.titleRes), color = ink, style = MaterialTheme.typography.titleSmall, maxLines = 1)
    }
}

/** The notes pill and the codes pill on one row, each in the fullest form that fits. */
@Composable
private fun HomePills(
    vault: VaultData,
    onNotes: () -> Unit,
    onTotpCodes: () -> Unit,
    sharedScope: SharedTransitionScope?,
    visibilityScope: AnimatedVisibilityScope?,
) {
    // Taken once per notes change: which reminder is the next one.
    val now = remember(vault.notes) { epochMillis() }
    // next is the first reminder after the now above, as found by NoteOrder.nextReminder, or null.
    // A null next leaves the pill with no reminder text or bell.
    val next = NoteOrder.nextReminder(vault.notes, now)
    val notes = NotesPillTexts(
        title = stringResource(Res.string.nav_notes),
        count = pluralStringResource(Res.plurals.home_count_notes, vault.notes.size, vault.notes.size),
        reminder = next?.let { reminderLabel(it, now, LocalAppLocale.current) },
    )
    // The codes pill's texts are built from TotpCodes.count over the logins.
    val codes = rememberTotpPillTexts(TotpCodes.count(vault.logins))
    val measurer = rememberTextMeasurer()
    val typography = MaterialTheme.typography
    val density = LocalDensity.current
    // BoxWithConstraints supplies the row's maxWidth for fitting.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // fitNotesAndCodes measures the pill texts with this measurer, typography and density
        // against maxWidth less PillGap. It returns whether the notes pill keeps its count and
        // which form the codes pill uses.
        val (withCount, form) = fitNotesAndCodes(notes, codes, maxWidth, PillGap, measurer, typography, density)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The notes pill takes the width left after the codes pill, which is sized by its own
            // content.
            NotesPill(
                notes, withCount, onNotes,
                Modifier.weight(1f).categoryShared(
                    BrowseTab.Notes.key, BrowseTab.Notes.ordinal, sharedScope, visibilityScope,
                    cardContentEnter(BrowseTab.Notes.ordinal), cardContentExit(BrowseTab.Notes.ordinal),
                ),
            )
            Spacer(Modifier.width(PillGap))
            // The Codes tab's ordinal is used as its stagger index, as Notes does above.
            TotpPill(
                codes, form, onTotpCodes,
                Modifier.categoryShared(
                    BrowseTab.Codes.key, BrowseTab.Codes.ordinal, sharedScope, visibilityScope,
                    cardContentEnter(BrowseTab.Codes.ordinal), cardContentExit(BrowseTab.Codes.ordinal),
                ),
            )
        }
    }
}

/** The notes pill: a badge, the title, and the count and/or next reminder below it. */
@Composable
private fun NotesPill(texts: NotesPillTexts, withCount: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // The one tint gives the badge fill, the border, the icons and the faint background.
    val tint = AdytumBrand.NotesTone.resolve()
    // A corner radius of half the height makes the pill fully rounded at both ends.
    val shape = RoundedCornerShape(NotesPillHeight / 2)
    Surface(
        modifier = modifier.pressScale(hoverShape = shape, onClick = onClick)
            .clearAndSetSemantics {
                // The spoken label always uses line(true), so it keeps the count even when the
                // drawn line leaves it out.
                contentDescription = "${texts.title}, ${texts.line(true)}"
                role = Role.Button
            },
        shape = shape,
        color = tint.copy(alpha = 0.09f),
        border = BorderStroke(1.5.dp, tint),
    ) {
        Row(
            Modifier.height(NotesPillHeight).padding(start = NotesPillStart, end = NotesPillEnd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(NotesPillIcon).background(tint.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(BrowseTab.Notes.icon, null, Modifier.size(24.dp), tint = tint)
            }
            Spacer(Modifier.width(NotesPillGap))
            Column {
                Text(texts.title, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The bell shows only when there is a next reminder.
                    if (texts.reminder != null) {
                        Icon(Icons.Default.Notifications, null, Modifier.size(14.dp), tint = tint)
                        // The 14 dp icon and this spacer take NotesPillBell of width together.
                        Spacer(Modifier.width(NotesPillBell - 14.dp))
                    }
                    // withCount decides whether the count stays in this line, as chosen by
                    // fitNotesAndCodes.
                    Text(
                        texts.line(withCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Everything in the vault that matches [query], grouped by kind; "no results" when nothing does. */
@Composable
private fun HomeSearchResults(
    vault: VaultData,
    query: String,
    onCategoryContents: (String) -> Unit,
    onLoginDetail: (LoginItem) -> Unit,
    onLoginForm: (LoginItem) -> Unit,
    onCardDetail: (CardItem) -> Unit,
    onIdDetail: (IdItem) -> Unit,
    onNoteEditor: (NoteItem) -> Unit,
) {
    // Each kind is searched in its own list. Cards and ids are also given labelers, which
    // VaultSearch.cards and VaultSearch.ids receive with the query.
    val logins = VaultSearch.logins(vault.logins, query)
    val cards = VaultSearch.cards(vault.cards, query, rememberCardTypeLabeler())
    val ids = VaultSearch.ids(vault.ids, query, rememberIdTypeLabeler())
    val notes = VaultSearch.notes(vault.notes, query)
    val categories = VaultSearch.categories(vault.categories, query)
    // Nothing typed yet: nothing listed.
    if (query.isBlank()) return
    // "No results" shows only when all five searches come back empty; otherwise only the kinds
    // with matches get a section.
    if (logins.isEmpty() && cards.isEmpty() && ids.isEmpty() && notes.isEmpty() && categories.isEmpty()) {
        EmptyTab(false, Res.string.search_no_results)
        return
    }
    // The sections always appear in this order: logins, cards, ids, notes, categories.
    LazyColumn(Modifier.contentMaxWidth(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp)) {
        section(BrowseTab.Logins, logins) { LoginRow(it, { onLoginDetail(it) }, { onLoginForm(it) }) }
        section(BrowseTab.Cards, cards) { CardRow(it) { onCardDetail(it) } }
        section(BrowseTab.Ids, ids) { IdRow(it) { onIdDetail(it) } }
        section(BrowseTab.Notes, notes) { NoteRow(it) { onNoteEditor(it) } }
        // Each category row shows its login count, and a tap opens that category by name.
        section(BrowseTab.Categories, categories) { CategoryRow(it, loginCount(vault.logins, it), onClick = { onCategoryContents(it.name) }) }
    }
}

/** A titled group of search results, left out when [found] is empty. */
private fun <T> LazyListScope.section(tab: BrowseTab, found: List<T>, row: @Composable (T) -> Unit) {
    // An empty kind adds neither a header nor rows.
    if (found.isEmpty()) return
    item {
        Text(
            stringResource(tab.labelRes),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 8.dp, top = 16.dp, bottom = 4.dp),
        )
    }
    // Each match gets one row, in the order the search returned it.
    items(found.size) { i -> row(found[i]) }
}
