/*
 * Shows the signed-in user's notifications as a filterable list and turns a tapped notification
 * into navigation. The screen reads three flows from NotificationsViewModel (list state, the
 * unread-only filter and a busy flag) and sends user actions back to it: filter changes, refresh,
 * mark one read and mark all read. Each row's safe_target path goes through resolveTarget, which
 * maps it to a project, ticket or chat id for the matching callback, or to nothing.
 */
package ir.dordavia.app.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dordavia.app.data.remote.Notification
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.ChipRow
import ir.dordavia.app.ui.components.EmptyNotice
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.ListPadding
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.TopInset
import ir.dordavia.app.ui.components.UnreadRule
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian

@Composable
fun NotificationsScreen(
    onOpenProject: (Int) -> Unit,
    onOpenTicket: (Int) -> Unit,
    onOpenChat: ((Int) -> Unit)? = null,
    model: NotificationsViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val unreadOnly by model.unreadOnly.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    // The count comes only from a loaded list; while loading or after a failure it is 0, which
    // hides both the subtitle and the mark-all button.
    val unreadCount = (state.valueOrNull ?: emptyList()).count { !it.is_read }

    DordaviaScreen(
        title = "اعلان‌ها",
        subtitle = if (unreadCount > 0) "${Persian.digits(unreadCount.toString())} خوانده‌نشده" else null,
        barActions = {
            if (unreadCount > 0) {
                // The button appears only when at least one unread note is loaded, and it is
                // disabled while the model reports busy.
                TextButton(onClick = { model.markAllRead() }, enabled = !busy) {
                    Text("همه خوانده شد")
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(top = padding.TopInset())) {
            // Chip index 0 is the full list and index 1 the unread filter, so onSelect sets
            // unreadOnly only when index 1 is picked.
            ChipRow(
                listOf("همه" to !unreadOnly, "خوانده‌نشده" to unreadOnly),
                onSelect = { model.setUnreadOnly(it == 1) },
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            // Failure shows the model's message with a retry that calls refresh; an empty loaded
            // list gets a title that depends on the current filter.
            when (val s = state) {
                is Async.Loading -> LoadingBox(modifier = Modifier.fillMaxSize())
                is Async.Failed -> ErrorNotice(s.message, modifier = Modifier.fillMaxSize()) { model.refresh() }
                is Async.Loaded -> if (s.value.isEmpty()) {
                    EmptyNotice(
                        title = if (unreadOnly) "اعلان خوانده‌نشدهی ندارید" else "اعلانی ندارید",
                        body = "هر وقت پروژه یا تیکتی بررسی شود، همین‌جا خبردار می‌شوید.",
                        icon = Icons.Default.NotificationsNone,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else LazyColumn(
                    contentPadding = padding.ListPadding(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    items(s.value.size) { i ->
                        val note = s.value[i]
                        NoticeRow(note) {
                            // Only unread notes trigger markRead, and navigation runs in the same
                            // click without waiting for that call.
                            if (!note.is_read) model.markRead(note.id)
                            when (val target = resolveTarget(note.safe_target)) {
                                is NoticeTarget.Project -> onOpenProject(target.id)
                                is NoticeTarget.Ticket -> onOpenTicket(target.id)
                                is NoticeTarget.Chat -> onOpenChat?.invoke(target.id)
                                NoticeTarget.None -> Unit
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NoticeRow(note: Notification, onClick: () -> Unit) {
    val unread = !note.is_read
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Panel(Modifier.fillMaxWidth(), onClick = onClick) {
            Row(
                modifier = Modifier.padding(
                    start = if (unread) 19.dp else 17.dp, top = 17.dp, end = 17.dp, bottom = 17.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = note.title.ifBlank { "بدون عنوان" },
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    VerticalGap(5)
                    Text(
                        text = Persian.relative(note.created_at),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (unread) DordaviaColors.green else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (unread) {
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp).size(9.dp)
                            .clip(CircleShape).background(DordaviaColors.green),
                    )
                }
            }
        }
        UnreadRule(visible = unread)
    }
}

/**
 * Trims the path, then checks the messenger conversation pattern before the project/ticket
 * pattern; each accepts one optional trailing slash. For example,
 * "/api/v1/messenger/conversations/7" gives Chat(7), " /tickets/42/ " gives Ticket(42), and
 * "/projects/abc" or "/projects/1/x" gives None. toIntOrNull rejects digit runs beyond Int range,
 * so "/projects/99999999999" also gives None.
 */
internal fun resolveTarget(path: String): NoticeTarget {
    val value = path.trim()
    val chat = Regex("""^/api/v1/messenger/conversations/(\d+)/?$""").find(value)
    if (chat != null) {
        val id = chat.groupValues[1].toIntOrNull() ?: return NoticeTarget.None
        return NoticeTarget.Chat(id)
    }
    val match = Regex("""^/(projects|tickets)/(\d+)/?$""").find(value) ?: return NoticeTarget.None
    val id = match.groupValues[2].toIntOrNull() ?: return NoticeTarget.None
    // The regex alternation allows only two words, so every match that is not "projects" is
    // "tickets".
    return when (match.groupValues[1]) {
        "projects" -> NoticeTarget.Project(id)
        else -> NoticeTarget.Ticket(id)
    }
}
