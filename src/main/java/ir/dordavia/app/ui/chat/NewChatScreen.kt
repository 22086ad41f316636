/*
 * Shows a searchable list of contacts and turns a tap on one into navigation to that conversation.
 * The screen reads five flows from NewChatViewModel: the contact list as an Async state, the
 * query, an opened result, an error message and an opening flag. Typing passes the text to
 * setQuery, and a tap passes the contact to open. Navigation waits for the opened flow to become
 * non-null. Loading, failure with retry, empty and loaded states each get their own layout below
 * the search field.
 */
package ir.dordavia.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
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
import ir.dordavia.app.data.remote.ChatContact
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.EmptyNotice
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.DordaviaField
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.theme.DordaviaColors

/**
 * Searchable picker of the people you can message. Picking one opens that conversation and
 * routes straight into it.
 */
@Composable
fun NewChatScreen(
    onOpenThread: (Int) -> Unit,
    onBack: () -> Unit,
    model: NewChatViewModel = viewModel(),
) {
    // Each flow is collected only while the lifecycle is at least started, and every new value
    // recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val opened by model.opened.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val opening by model.opening.collectAsStateWithLifecycle()

    // The Unit key makes this run once, when the screen first enters composition; the retry action
    // in the failed state calls load again.
    LaunchedEffect(Unit) { model.load() }
    // Restarts whenever opened changes. A null value does nothing. A non-null value is handed to
    // consumeOpened before the screen navigates with its id.
    LaunchedEffect(opened) {
        opened?.let {
            model.consumeOpened()
            onOpenThread(it.id)
        }
    }

    DordaviaScreen(title = "پیام تازه", onBack = onBack) { padding ->
        Column(Modifier.fillMaxSize()) {
            // Only the search field takes the full scaffold padding, which places it below the top
            // bar.
            DordaviaField(
                value = query,
                onValueChange = model::setQuery,
                label = "جست‌وجوی نام کاربری",
                modifier = Modifier.padding(padding),
            )
            // The banner sits outside the state switch, so it can appear above a loaded list, a
            // spinner or the failure notice.
            error?.let {
                NoticeBanner(message = it, modifier = Modifier.padding(horizontal = 18.dp), tone = NoticeTone.Bad)
                VerticalGap(8)
            }
            // Binding the state to a local val lets the branches smart-cast it, which the
            // delegated property does not allow.
            when (val s = state) {
                is Async.Loading -> LoadingBox(padding)
                is Async.Failed -> ErrorNotice(s.message, padding) { model.load() }
                is Async.Loaded -> {
                    // The title depends on the query. A blank query with no results means there is
                    // no one to message, while a non-blank one means no name matched.
                    if (s.value.isEmpty()) {
                        EmptyNotice(
                            title = if (query.isBlank()) "هنوز حسابی برای پیام‌دادن نیست" else "کسی با این نام پیدا نشد",
                            body = "نام کاربری همان شخص را دقیق بنویسید.",
                            icon = Icons.AutoMirrored.Filled.Chat,
                            modifier = Modifier.padding(padding),
                        )
                    } else {
                        // Only the scaffold's bottom inset is reused, plus 18dp; a 24dp inset
                        // gives 42dp. The top gets 12dp because the field above already cleared
                        // the top bar.
                        ContactList(
                            list = s.value,
                            contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = padding.calculateBottomPadding() + 18.dp),
                            knownThread = { model.threadFor(it) },
                            busy = opening,
                            onPick = model::open,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out up to two labelled groups: contacts with a known thread, then contacts without one.
 */
@Composable
private fun ContactList(
    list: List<ChatContact>,
    contentPadding: PaddingValues,
    knownThread: (ChatContact) -> Int?,
    busy: Boolean,
    onPick: (ChatContact) -> Unit,
) {
    // Contacts that already have a thread first, then those without one.
    val (withThread, withoutThread) = list.partition { knownThread(it) != null }
    // The 8dp spacing applies between all items, so the labels and the gap item are spaced too.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (withThread.isNotEmpty()) {
            item { GroupLabel("گفت‌وگوهای پیشین") }
            // The prefixes keep the keys of the two groups apart even when ids are equal.
            items(withThread, key = { "e${it.id}" }) { ContactRow(it, knownThread(it) != null, busy, onPick) }
        }
        if (withoutThread.isNotEmpty()) {
            // The extra gap is added only when both groups are present; a single group starts
            // directly with its label.
            if (withThread.isNotEmpty()) {
                item { VerticalGap(8) }
            }
            item { GroupLabel("شروع گفت‌وگوی تازه") }
            items(withoutThread, key = { "n${it.id}" }) { ContactRow(it, knownThread(it) != null, busy, onPick) }
        }
    }
}

@Composable
private fun GroupLabel(text: String) {
    Text(
        text,
        color = DordaviaColors.muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

@Composable
private fun ContactRow(contact: ChatContact, hasThread: Boolean, busy: Boolean, onPick: (ChatContact) -> Unit) {
    // While busy is true the click is ignored, so no second onPick runs during an open that is
    // still pending.
    Panel(
        modifier = Modifier.fillMaxWidth(),
        onClick = { if (!busy) onPick(contact) },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The avatar receives both the image URL and the username.
            ContactAvatar(contact.avatar_url, contact.username)
            Column(modifier = Modifier.weight(1f)) {
                Text(contact.displayName, Modifier, MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The username is shown as a second line only when it differs from the display
                // name, so it never appears twice.
                if (contact.displayName != contact.username) {
                    VerticalGap(2)
                    Text(contact.username, Modifier, DordaviaColors.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The icon and its content description both follow hasThread, so screen readers can
            // tell opening an existing thread apart from starting a new one.
            Icon(
                if (hasThread) Icons.AutoMirrored.Filled.Send else Icons.AutoMirrored.Filled.Chat,
                if (hasThread) "باز کردن گفت‌وگوی پیشین" else "آغاز گفت‌وگوی تازه",
                modifier = Modifier.padding(start = 4.dp),
                tint = DordaviaColors.muted,
            )
        }
    }
}
