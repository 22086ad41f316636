/*
 * Renders one chat conversation: a titled screen with a scrolling list of message bubbles, an
 * optional send-error banner and an input bar pinned below the list. ConversationScreen collects
 * five flows from ConversationViewModel: thread, draft, attachment, sending flag and error. It
 * loads the thread when the screen opens and refreshes it every POLL_MS while the screen is
 * resumed. ThreadBody and Composer are composed only in the Loaded state, so the input bar is
 * absent while loading or after a failure. User actions go back up as callbacks: text edits, sends
 * and detaching go to the view model, and an image picked with the system photo picker reaches
 * model.attach as a Uri.
 */
package ir.dordavia.app.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.ChatMessage
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.DordaviaTextArea
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape
import ir.dordavia.app.util.Persian
import kotlinx.coroutines.delay

/**
 * Ten seconds between refreshes. The loop waits before each refresh, so the first refresh comes
 * one full interval after every resume, not immediately.
 */
private const val POLL_MS = 10_000L

/** A single chat thread. */
@Composable
fun ConversationScreen(
    conversationId: Int,
    onBack: () -> Unit,
    onSent: () -> Unit = {},
    model: ConversationViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values can be stale in the background but are current again on return.
    val thread by model.state.collectAsStateWithLifecycle()
    val draft by model.draft.collectAsStateWithLifecycle()
    val attach by model.attachment.collectAsStateWithLifecycle()
    val sending by model.sending.collectAsStateWithLifecycle()
    val sendErr by model.error.collectAsStateWithLifecycle()

    // Keyed on conversationId, so a different id reloads the thread; the Failed branch's retry
    // calls the same load.
    LaunchedEffect(conversationId) { model.load(conversationId) }

    // Poll the thread while the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, not on conversationId, so the polling loop survives an id change and
    // keeps calling refresh.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels this block when the screen drops below RESUMED and starts a
        // fresh one on the next resume. The cancellable delay is what ends the infinite loop.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(POLL_MS)
                model.refresh()
            }
        }
    }

    // A null uri means the user closed the picker without choosing, and it is ignored, so an
    // existing attachment stays in place.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) model.attach(uri) }

    // Falls back to the fixed title when valueOrNull gives no counterpart or the counterpart is
    // blank.
    val title = thread.valueOrNull?.counterpart
        ?.takeIf { it.isNotBlank() } ?: "گفت\u200cوگو"

    DordaviaScreen(title = title, onBack = onBack) { padding ->
        when (val t = thread) {
            is Async.Loading -> LoadingBox(padding)
            is Async.Failed -> ErrorNotice(t.message, padding) { model.load(conversationId) }
            is Async.Loaded -> Column(Modifier.fillMaxSize()) {
                // ThreadBody takes the remaining height through weight(1f), which pushes the
                // banner and Composer to the bottom of this Column.
                ThreadBody(t.value.messages, padding)
                val err = sendErr
                if (err != null) {
                    NoticeBanner(err, Modifier.padding(horizontal = 18.dp), NoticeTone.Bad)
                    VerticalGap(8)
                }
                // hasSomethingToSend is a plain call, evaluated again on each recomposition; the
                // flows collected above are what trigger those recompositions.
                Composer(
                    draft = draft,
                    attachment = attach,
                    sending = sending,
                    canSend = model.hasSomethingToSend(),
                    onChange = model::setDraft,
                    onPickImage = {
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onDetach = model::clearAttachment,
                    onSend = { model.send(); onSent() },
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.ThreadBody(
    messages: List<ChatMessage>,
    padding: PaddingValues,
) {
    // The list state is remembered here, so scroll position survives polling refreshes that
    // replace the messages list.
    val list = rememberLazyListState()

    // Scroll to the newest message when it's our own, or when the list is
    // already showing the end of the thread.
    LaunchedEffect(messages.size) {
        val last = messages.lastIndex
        if (last < 0) return@LaunchedEffect
        // With nothing laid out, visibleLast falls back to 0 and the view counts as at the top of
        // the thread.
        val visibleLast = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // Example: 20 messages gives last = 19; if item 17 is the last visible, 19 - 17 = 2 counts
        // as near the end and the list scrolls. If item 10 is the last visible, 9 > 2, so it
        // scrolls only when the newest message is mine.
        val nearEnd = last - visibleLast <= 2
        if (messages.last().is_mine || nearEnd) list.animateScrollToItem(last)
    }

    // The scroll box claims the space above the composer, so the thread
    // keeps scrolling independently of the pinned input bar.
    Column(Modifier.weight(1f).fillMaxWidth()) {
        // The empty state gets the full screen padding, but the list below uses only its top inset
        // plus its own margins.
        if (messages.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("هنوز پیامی رد و بدل نشده است", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
                VerticalGap(6)
                Text("اولین پیام را شما بفرستید.", color = DordaviaColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = list,
                contentPadding = PaddingValues(start = 18.dp, top = padding.calculateTopPadding() + 4.dp, end = 18.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are addressed by position with no key, so each bubble is matched by index
                // across refreshes.
                items(messages.size) { index ->
                    Bubble(messages[index])
                }
            }
        }
    }
}

@Composable
private fun Bubble(m: ChatMessage) {
    val mine = m.is_mine
    // The image is drawn only when absoluteUrl returns non-null; a text-only message skips
    // AsyncImage entirely.
    val imageUrl = ApiClient.absoluteUrl(m.image_url)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bubbles are capped at 300dp wide and aligned to the end for my messages and to the start
        // for the other side's, with colours chosen on the same flag.
        Panel(
            modifier = Modifier.widthIn(max = 300.dp),
            containerColor = if (mine) DordaviaColors.bubbleMineBg else DordaviaColors.bubbleTheirsBg,
            borderColor = if (mine) DordaviaColors.bubbleMineEdge else DordaviaColors.bubbleTheirsEdge,
            radius = 12.dp,
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
                if (imageUrl != null) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(imageUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = "پیام تصویری",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(DordaviaShape.panel)
                            .padding(bottom = 8.dp),
                    )
                }
                // A blank body is not drawn, so an image-only message shows just the image and the
                // time line.
                if (m.body.isNotBlank()) {
                    Text(
                        m.body,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                VerticalGap(5)
                // Own messages show a read receipt once the other side has
                // read them; otherwise the relative send time.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Read state applies only to my own messages; the other side's messages always
                    // show their relative created_at time.
                    val seen = mine && m.read_at != null
                    val label = if (seen) "دیده شد" else Persian.relative(m.created_at)
                    Text(
                        label,
                        color = if (seen) DordaviaColors.green else DordaviaColors.muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Input bar: optional attachment preview, image picker, text area and send
 * button, kept above the keyboard via imePadding().
 */
@Composable
private fun Composer(
    draft: String,
    attachment: Uri?,
    sending: Boolean,
    canSend: Boolean,
    onChange: (String) -> Unit,
    onPickImage: () -> Unit,
    onDetach: () -> Unit,
    onSend: () -> Unit,
) {
    // Placing imePadding inside the Panel lets the panel's colour fill the space that is reserved
    // above the keyboard.
    Panel(
        modifier = Modifier.fillMaxWidth(),
        containerColor = DordaviaColors.panel,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(14.dp),
        ) {
            if (attachment != null) {
                AttachmentPreview(attachment, onDetach)
                VerticalGap(10)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The picker button is disabled while sending, and so is the text area, so the
                // draft and attachment cannot change during a send.
                Surface(
                    onClick = onPickImage,
                    enabled = !sending,
                    shape = CircleShape,
                    color = DordaviaColors.surfaceHigh,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(46.dp),
                    content = { ButtonWord("تصویر") },
                )
                Box(Modifier.weight(1f)) {
                    DordaviaTextArea(
                        value = draft,
                        onValueChange = onChange,
                        placeholder = "پیام خود را بنویسید",
                        minLines = 1,
                        maxLines = 5,
                        enabled = !sending,
                        imeAction = ImeAction.Send,
                        onImeAction = { if (canSend && !sending) onSend() },
                    )
                }
                // Send is highlighted only while there's something to send.
                val filled = canSend && !sending
                // The guard inside onClick repeats enabled = filled, so a click cannot reach
                // onSend when there is nothing to send.
                Surface(
                    onClick = { if (filled) onSend() },
                    enabled = filled,
                    shape = CircleShape,
                    color = if (filled) MaterialTheme.colorScheme.primary else DordaviaColors.surfaceHigh,
                    contentColor = if (filled) DordaviaColors.onGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(46.dp),
                    content = { ButtonWord("ارسال") },
                )
            }
        }
    }
}

@Composable
private fun AttachmentPreview(uri: Uri, onDetach: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Loads the picked local Uri through Coil. It is shown as a 56dp cropped thumbnail with no
        // content description, and the text beside it describes the attachment.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(uri)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp).clip(DordaviaShape.control),
        )
        Text(
            "یک تصویر پیوست شده است",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        // The remove button only calls onDetach; the view model's clearAttachment clears the
        // attachment, and this preview then goes away.
        Surface(onClick = onDetach, shape = CircleShape, color = DordaviaColors.surfaceHigh, contentColor = DordaviaColors.muted, modifier = Modifier.size(34.dp), content = { ButtonWord("حذف") })
    }
}

/** The word on a round composer button. */
@Composable
private fun ButtonWord(text: String) = Box(contentAlignment = Alignment.Center) { Text(text, style = MaterialTheme.typography.labelSmall) }
