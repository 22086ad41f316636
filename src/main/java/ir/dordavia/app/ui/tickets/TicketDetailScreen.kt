/*
 * Shows one support ticket and lets the user answer it, reading all its state from
 * TicketDetailViewModel. The screen collects four flows (ticket, reply draft, sending flag, error)
 * and redraws whenever any of them changes. The ticket's Async state picks the body: a spinner, an
 * error with a retry, or the conversation with a reply form under it. Typing goes back through
 * setReply, and the send button calls send, so the screen itself holds no state.
 */
package ir.dordavia.app.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import ir.dordavia.app.data.remote.Ticket
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.DordaviaTextArea
import ir.dordavia.app.ui.components.PrimaryButton
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian

/**
 * Renders a ticket by id; onBack is passed to the screen header, and the model defaults to the one
 * scoped to the current owner.
 */
@Composable
fun TicketDetailScreen(ticketId: Int, onBack: () -> Unit, model: TicketDetailViewModel = viewModel()) {
    // Lifecycle-aware collection stops reading the flows while the screen is not at least started.
    val ticket by model.state.collectAsStateWithLifecycle(); val reply by model.reply.collectAsStateWithLifecycle(); val sending by model.sending.collectAsStateWithLifecycle(); val error by model.error.collectAsStateWithLifecycle()
    // Keyed on ticketId, so load runs once per id, not on every recomposition, and runs again if
    // the id changes. The retry below calls load with true, which this first call does not pass.
    LaunchedEffect(ticketId) { model.load(ticketId) }
    // The subtitle is the subject of whatever valueOrNull returns, read null-safely, so the header
    // can show no subject while nothing is loaded.
    DordaviaScreen("تیکت", subtitle = ticket.valueOrNull?.subject, onBack = onBack) { padding ->
        when (val value = ticket) {
            is Async.Loading -> LoadingBox(padding)
            is Async.Failed -> ErrorNotice(value.message, padding) { model.load(ticketId, true) }
            is Async.Loaded -> Column(Modifier.fillMaxSize()) { LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(18.dp, padding.calculateTopPadding() + 4.dp, 18.dp, 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { item { Text(value.value.subject, style = MaterialTheme.typography.titleMedium) }; item { Bubble("", value.value.message, false, value.value.created_at) }; if (value.value.replies.isNotEmpty()) { item { Text("پاسخ‌ها", color = DordaviaColors.muted, style = MaterialTheme.typography.labelMedium) }; items(value.value.replies.size) { Bubble(value.value.replies[it].author, value.value.replies[it].message, value.value.replies[it].from_staff, value.value.replies[it].created_at) } } }
                // The error banner sits just above the reply form and is shown only while a ticket
                // is loaded. The list's weight(1f) takes the leftover height, which keeps the form
                // at the bottom.
                error?.let { NoticeBanner(it, Modifier.padding(horizontal = 18.dp), NoticeTone.Bad); VerticalGap(8) }
                // Typed text flows to setReply and back in as reply, so the field shows only what
                // the model holds.
                ReplyBox(reply, model::setReply, sending, model::send)
            }
        }
    }
}

/**
 * The opening message is passed with an empty author and fromStaff false, so ifBlank labels it as
 * the user's own. A staff reply with a blank author gets the support label instead, along with the
 * staff colours and icon.
 */
@Composable private fun Bubble(author: String, message: String, fromStaff: Boolean, stamp: String) { Panel(Modifier.fillMaxWidth(), if (fromStaff) DordaviaColors.staffPanel else DordaviaColors.messageWell, if (fromStaff) DordaviaColors.staffEdge else DordaviaColors.line) { Column(Modifier.padding(horizontal = 18.dp, vertical = 15.dp)) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) { if (fromStaff) Icon(Icons.Default.SupportAgent, contentDescription = null, Modifier.size(16.dp), tint = DordaviaColors.green); Text(author.ifBlank { if (fromStaff) "پشتیبانی" else "شما" }, color = if (fromStaff) DordaviaColors.green else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium) }; Text(Persian.date(stamp), color = DordaviaColors.muted, style = MaterialTheme.typography.labelSmall) }; VerticalGap(9); Text(message, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium) } } }

/**
 * The imePadding on the form keeps it above the keyboard. Send is enabled only for non-blank text,
 * so a reply of only spaces cannot be sent, and busy shows the button's loading state.
 */
@Composable private fun ReplyBox(value: String, onChange: (String) -> Unit, busy: Boolean, onSend: () -> Unit) { Panel(Modifier.fillMaxWidth(), DordaviaColors.panel) { Column(Modifier.fillMaxWidth().imePadding().padding(16.dp)) { DordaviaTextArea(value, onChange, "پاسخ خود را بنویسید", minLines = 2, imeAction = ImeAction.Default); VerticalGap(10); PrimaryButton("ارسال پاسخ", onSend, enabled = value.isNotBlank(), loading = busy) } } }
