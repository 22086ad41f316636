/*
 * List screen for articles or videos, with a two-chip row that switches between everyone's
 * publications and the user's own. State comes from PublicationsViewModel as an Async value plus
 * the chosen scope. The screen loads a fresh first page on entry and asks for more pages as the
 * end of the list comes into view. A Loaded state shows either an empty notice with a create
 * action or a lazy list of rows, with a footer while further pages exist. Tapping a row opens it
 * by id; the floating button and the empty notice both call onCreate.
 */
package ir.dordavia.app.ui.publication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.data.remote.Publication
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.AddButton
import ir.dordavia.app.ui.components.ChipRow
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.EmptyNotice
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.ListPadding
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.StatusChip
import ir.dordavia.app.ui.components.TopInset
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.publication.PublicationsViewModel.Companion.SCOPE_MINE
import ir.dordavia.app.ui.publication.PublicationsViewModel.Companion.SCOPE_PUBLIC
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian

/** The article and the video lists: public or own publications, paged as the list scrolls. */
@Composable
fun PublicationsScreen(
    kind: PublicationKind,
    onOpen: (Int) -> Unit,
    onCreate: () -> Unit,
    onBack: () -> Unit,
    model: PublicationsViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val scope by model.scope.collectAsStateWithLifecycle()
    // Created outside the when, so the scroll position survives the state moving between Loading
    // and Loaded.
    val listState = rememberLazyListState()
    // Reloads on every entry, so a publication saved in the editor shows on return.
    LaunchedEffect(kind) { model.load(kind, reset = true) }
    val nearEnd by remember(listState) {
        // True when the last visible index is within three of the end. Example: 20 rows plus the
        // footer make 21 items, and with index 18 last on screen, 18 >= 21 - 3 holds. An empty
        // list gives false. derivedStateOf makes readers recompose only when this flag flips, not
        // on every scroll frame.
        derivedStateOf { listState.layoutInfo.totalItemsCount > 0 && (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 3 }
    }
    // Keyed on the items too, so a freshly loaded list that is near its end asks for more.
    LaunchedEffect(nearEnd, state.valueOrNull?.items) { if (nearEnd) model.loadMore() }
    val icon = if (kind == PublicationKind.VIDEO) Icons.Default.Movie else Icons.AutoMirrored.Filled.MenuBook

    DordaviaScreen(
        title = if (kind == PublicationKind.VIDEO) "ویدیوها" else "مقاله‌ها",
        onBack = onBack,
        floatingAction = { AddButton(onCreate) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(top = padding.TopInset())) {
            ChipRow(
                labels = listOf("همه" to (scope == SCOPE_PUBLIC), "مال من" to (scope == SCOPE_MINE)),
                onSelect = { model.setScope(if (it == 0) SCOPE_PUBLIC else SCOPE_MINE) },
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            when (val s = state) {
                is Async.Loading -> LoadingBox(modifier = Modifier.fillMaxSize())
                is Async.Failed -> ErrorNotice(s.message, modifier = Modifier.fillMaxSize()) { model.load(kind, reset = true) }
                is Async.Loaded -> if (s.value.items.isEmpty()) {
                    EmptyNotice(
                        if (kind == PublicationKind.VIDEO) "هنوز ویدیویی نیست" else "هنوز مقاله‌ای نیست",
                        "با دکمهٔ افزودن، اولین را بسازید.",
                        Modifier.fillMaxSize(),
                        icon,
                        "افزودن ${kind.label}",
                        onCreate,
                    )
                } else LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = padding.ListPadding(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rows are built by index into the current items, and the tapped id is read
                    // from the same list.
                    items(s.value.items.size) { i -> PublicationRow(s.value.items[i]) { onOpen(s.value.items[i].id) } }
                    // The footer exists only while a next page does, so the last page ends without
                    // it; while shown, it counts in totalItemsCount and so in nearEnd.
                    if (s.value.nextPage != null) item {
                        Text(
                            if (s.value.loadingMore) "در حال بارگذاری…" else "برای دیدن بیشتر پایین بیایید",
                            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PublicationRow(publication: Publication, onClick: () -> Unit) {
    Panel(Modifier.fillMaxWidth(), onClick = onClick) {
        Column(Modifier.padding(17.dp)) {
            // At most two lines, with a fixed fallback for a blank title.
            Text(publication.title.ifBlank { "بدون عنوان" }, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank summary adds neither the text nor its 6dp gap.
            if (publication.summary.isNotBlank()) {
                VerticalGap(6)
                Text(publication.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            VerticalGap(12)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                StatusChip(publication.status, publication.status_label)
                // A blank updated_at falls back to created_at, so the row still shows a time.
                Text(Persian.relative(publication.updated_at.ifBlank { publication.created_at }), color = DordaviaColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
