/*
 * Shows the user's support tickets. The screen reads a lifecycle-aware state from TicketsViewModel
 * and switches on its Async case to show a loading box, an error notice whose retry calls
 * model.refresh(), an empty notice, or a lazy list. Each list entry is drawn by TicketRow, and
 * clicking it passes that ticket's id to onOpenTicket. The floating add button and the empty
 * notice's action both call onNewTicket, so the caller handles all navigation.
 */
package ir.dordavia.app.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import ir.dordavia.app.data.remote.Ticket
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.EmptyNotice
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.StatusChip
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.components.AddButton
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian

/**
 * The model defaults to viewModel(), which is scoped to the current ViewModelStoreOwner, so tests
 * or callers can pass their own instance.
 */
@Composable
fun TicketsScreen(
    onOpenTicket: (Int) -> Unit,
    onNewTicket: () -> Unit,
    onBack: () -> Unit,
    model: TicketsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // flow is not observed while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    DordaviaScreen(
        title = "تیکت\u200cهای پشتیبانی",
        onBack = onBack,
        floatingAction = { AddButton(onNewTicket) },
    ) { padding ->
        when (val value = state) {
            is Async.Loading -> LoadingBox(padding)
            is Async.Failed -> ErrorNotice(value.message, padding) { model.refresh() }
            is Async.Loaded -> {
                // An empty loaded list gets its own notice with a call to action, instead of a
                // blank LazyColumn.
                if (value.value.isEmpty()) {
                    EmptyNotice(
                        title = "تیکتی ندارید",
                        body = "اگر مشکلی با پروژه یا حسابتان دارید، تیکت بزنید تا بررسی کنیم.",
                        icon = Icons.Default.SupportAgent,
                        actionText = "تیکت تازه",
                        onAction = onNewTicket,
                        modifier = Modifier.padding(padding),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PagePadding(padding),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Entries are keyed by position, not by ticket id. The click lambda reads
                        // the id from the list captured for this composition.
                        items(value.value.size) { index ->
                            TicketRow(value.value[index]) { onOpenTicket(value.value[index].id) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TicketRow(ticket: Ticket, onClick: () -> Unit) {
    // The whole panel is the click target, not only the text or the arrow.
    Panel(Modifier.fillMaxWidth(), radius = 12.dp, onClick = onClick) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the width left over, so the arrow stays at the
            // end even when a subject is long and gets ellipsized.
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only subject is replaced with a fixed fallback label.
                Text(
                    text = ticket.subject.ifBlank { "بدون عنوان" },
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                VerticalGap(8)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusChip(ticket.status, ticket.status_label)
                    // The time shown prefers updated_at. For example, if updated_at is "" and
                    // created_at is set, it shows the creation time relative to now.
                    Text(Persian.relative(ticket.updated_at.ifBlank { ticket.created_at }), color = DordaviaColors.muted, style = MaterialTheme.typography.labelSmall)
                    // The reply count appears only when it is greater than zero, so tickets with
                    // no replies show only the status chip and the time.
                    if (ticket.reply_count > 0) {
                        Text("${Persian.number(ticket.reply_count)} پاسخ", color = DordaviaColors.muted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // The null content description marks the arrow as decorative. The AutoMirrored icon
            // flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = DordaviaColors.muted, modifier = Modifier.padding(start = 10.dp))
        }
    }
}
