/*
 * Renders the chat inbox from the Async state of `MessagesViewModel`. Loading shows a spinner, and
 * failure shows an error with a retry that calls `refresh`. An empty list shows a notice whose
 * action starts a new message; otherwise the threads appear as a lazy list of `ThreadRow` panels.
 * Tapping a row passes its thread id to `onOpen`, and the floating add button calls `onNew`, so
 * the caller owns all navigation.
 */
package ir.dordavia.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dordavia.app.data.remote.ChatThread
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.AddButton
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.EmptyNotice
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian

/** The inbox: one row per thread, newest activity as the server orders them. */
@Composable
fun MessagesScreen(
    onOpen: (Int) -> Unit,
    onNew: () -> Unit,
    model: MessagesViewModel = viewModel(),
) {
    // `collectAsStateWithLifecycle` stops collecting while the screen is below the started state,
    // so state changes in the background are picked up on return.
    val state by model.state.collectAsStateWithLifecycle()
    // The first visit loads with a spinner; coming back from a thread refetches in place, so its
    // unread count (and the tab badge) follow what was read there.
    LaunchedEffect(Unit) { if (model.state.value is Async.Loading) model.load() else model.refresh() }

    // The floating add button is passed to the scaffold outside the state switch, so it shows in
    // every state.
    DordaviaScreen(title = "پیام‌ها", floatingAction = { AddButton(onNew) }) { padding ->
        when (val s = state) {
            is Async.Loading -> LoadingBox(padding)
            is Async.Failed -> ErrorNotice(s.message, padding) { model.refresh() }
            is Async.Loaded -> if (s.value.isEmpty()) {
                // `EmptyNotice` takes no padding argument, so the scaffold padding has to be
                // passed through its modifier here.
                EmptyNotice(
                    title = "هنوز گفت‌وگویی ندارید",
                    body = "با یک پیام تازه گفت‌وگو را آغاز کنید.",
                    icon = Icons.AutoMirrored.Filled.Chat,
                    actionText = "پیام تازه",
                    onAction = onNew,
                    modifier = Modifier.padding(padding),
                )
            } else LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PagePadding(padding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by thread id keeps each row's composition tied to its thread when
                // the server reorders threads between refreshes.
                items(s.value, key = { it.id }) { ThreadRow(it) { onOpen(it.id) } }
            }
        }
    }
}

/**
 * One inbox row shows the avatar, then the name over the last-message preview, then a trailing
 * column with the relative time and the unread badge.
 */
@Composable
private fun ThreadRow(thread: ChatThread, onClick: () -> Unit) {
    // `last_message` may be null. The preview then shows empty text and the time is left out.
    val last = thread.last_message
    Panel(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ContactAvatar(thread.counterpart_avatar_url, thread.counterpart)
            // `weight(1f)` gives the name and preview the remaining width, so long text is cut
            // with an ellipsis instead of pushing the time column aside.
            Column(Modifier.weight(1f)) {
                Text(thread.counterpart, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                VerticalGap(2)
                Text(last?.preview.orEmpty(), color = DordaviaColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                if (last != null) Text(Persian.relative(last.created_at), color = DordaviaColors.muted, style = MaterialTheme.typography.labelSmall)
                // The badge and its 4 dp gap appear only for a positive count; zero hides both.
                if (thread.unread_count > 0) {
                    VerticalGap(4)
                    // The count is written with `Persian.number` on a green circle background.
                    // With its padding, a longer count widens the shape.
                    Text(
                        Persian.number(thread.unread_count),
                        color = DordaviaColors.onGreen,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.background(DordaviaColors.green, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
