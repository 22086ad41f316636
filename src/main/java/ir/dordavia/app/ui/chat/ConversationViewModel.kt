/*
 * Drives a single chat thread screen. load stores the thread id, and fetch publishes a
 * Conversation built from that thread's entry in the thread list plus its messages. The composer's
 * text, picked image, sending flag and send error are separate flows that send reads and then
 * resets. A successful send appends the returned message to the loaded conversation without
 * refetching, while a failure only sets error.
 */
package ir.dordavia.app.ui.chat

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads one thread, sends text or a photo, and keeps the composer state. */
class ConversationViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<Conversation>>(Async.Loading)
    val state = _state.asStateFlow()

    private val _draft = MutableStateFlow("")
    val draft = _draft.asStateFlow()

    /** The picked-but-not-yet-sent image, if any. */
    private val _attachment = MutableStateFlow<Uri?>(null)
    val attachment = _attachment.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending = _sending.asStateFlow()

    /** A send failure; null once it's been cleared. */
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * Zero means no thread has been chosen yet, so refresh does nothing until load runs.
     */
    private var conversationId = 0

    fun load(id: Int) {
        conversationId = id
        fetch()
    }

    fun refresh() {
        if (conversationId != 0) fetch()
    }

    private fun fetch() {
        viewModelScope.launch {
            // The thread list carries the counterpart's name and avatar.
            val threads = repository.conversations().getOrNull().orEmpty()
            // This is null when the thread is missing from the list or the list call failed. In
            // that case the conversation gets an empty name and a null avatar.
            val thread = threads.firstOrNull { it.id == conversationId }

            repository.conversation(conversationId)
                .onSuccess { messages ->
                    _state.value = Async.Loaded(
                        Conversation(
                            conversationId,
                            thread?.counterpart.orEmpty(),
                            thread?.counterpart_avatar_url,
                            messages,
                        ),
                    )
                }
                .onFailure { if (_state.value !is Async.Loaded) _state.value = Async.Failed(it.userMessage()) }
        }
    }

    /**
     * Input longer than 4000 characters is cut, so pasting 4010 keeps the first 4000.
     */
    fun setDraft(value: String) = _draft.update { value.take(MAX_BODY) }

    fun attach(uri: Uri) {
        _attachment.value = uri
        _error.value = null
    }

    fun clearAttachment() {
        _attachment.value = null
    }

    /** True once there's text or an image. */
    fun hasSomethingToSend(): Boolean = _draft.value.isNotBlank() || _attachment.value != null

    fun send() {
        val body = _draft.value.trim()
        val image = _attachment.value
        // The && binds before the ||, so this returns when there is neither text nor image, or
        // when a send is already running. This blocks double sends.
        if (body.isEmpty() && image == null || _sending.value) return
        _sending.value = true
        _error.value = null

        viewModelScope.launch {
            val result = if (image != null) {
                repository.sendMessage(conversationId, body, image)
            } else {
                repository.sendMessage(conversationId, body)
            }

            result
                .onSuccess { sent ->
                    _sending.value = false
                    _draft.value = ""
                    _attachment.value = null
                    // The sent message is appended only when the conversation is already loaded.
                    // Otherwise the composer is still cleared but nothing is shown until the next
                    // fetch.
                    val current = _state.value
                    if (current is Async.Loaded) {
                        _state.value = Async.Loaded(
                            current.value.copy(messages = current.value.messages + sent),
                        )
                    }
                }
                .onFailure {
                    _sending.value = false
                    // The draft and attachment are kept, so the user can retry.
                    _error.value = it.userMessage()
                }
        }
    }

    private companion object {
        const val MAX_BODY = 4000
    }
}
