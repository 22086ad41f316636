package ir.dordavia.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.remote.ChatContact
import ir.dordavia.app.data.remote.ChatThread
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the **New chat** sheet: a searchable contacts list, with "already messaged" contacts
 * resolved from the conversation list, and the open action that starts a thread, feeding the
 * caller's navigation. A failed search keeps the last good list.
 */
class NewChatViewModel(app: Application) : AndroidViewModel(app) {

    private val repository: DordaviaRepository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<List<ChatContact>>>(Async.Loading)
    val state: StateFlow<Async<List<ChatContact>>> = _state.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /** The thread opened successfully; the host navigates to it, then calls [consumeOpened]. */
    private val _opened = MutableStateFlow<ChatThread?>(null)
    val opened: StateFlow<ChatThread?> = _opened.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _opening = MutableStateFlow(false)
    val opening: StateFlow<Boolean> = _opening.asStateFlow()

    /** The caller's already-messaged contacts (counterpart username → thread id). */
    private val existing = MutableStateFlow<Map<String, Int>>(emptyMap())

    private var search: Job? = null
    private var request: Job? = null

    fun load() {
        if (_state.value is Async.Loaded) return
        fetch()
        // Resolve "already messaged" in the background; the contacts render meanwhile.
        viewModelScope.launch {
            // Failure leaves the map empty, so threadFor returns null for every contact. Keys are
            // lowercased with Locale.ROOT so lookups ignore case and device locale. If two threads
            // share a counterpart, the later one's id wins.
            repository.conversations().onSuccess { threads ->
                existing.value = threads.associate { it.counterpart.lowercase(Locale.ROOT) to it.id }
            }
        }
    }

    fun setQuery(value: String) {
        _query.value = value
        // Each keystroke cancels the pending delay, so only a query left unchanged for 300 ms
        // reaches fetch.
        search?.cancel()
        search = viewModelScope.launch {
            delay(SEARCH_DELAY_MS)
            fetch()
        }
    }

    /** The existing thread id when [contact] is already messaged, else null. */
    fun threadFor(contact: ChatContact): Int? = existing.value[contact.username.lowercase(Locale.ROOT)]

    private fun fetch() {
        // An older query's request is cancelled, so its reply can't replace the newer results.
        request?.cancel()
        request = viewModelScope.launch {
            // Reads the query when the request starts rather than capturing it earlier, so it
            // always sends the latest text.
            repository.chatContacts(_query.value).fold(
                onSuccess = { page -> _state.value = Async.Loaded(page.results) },
                onFailure = { e ->
                    // Keep whatever is already on screen.
                    if (_state.value !is Async.Loaded) _state.value = Async.Failed(e.userMessage())
                },
            )
        }
    }

    fun open(contact: ChatContact) {
        // Ignores taps while a start is in flight, so only one startConversation runs at a time.
        if (_opening.value) return
        _opening.value = true
        // Clears the previous failure before retrying.
        _error.value = null
        viewModelScope.launch {
            repository.startConversation(contact.username).fold(
                onSuccess = { thread ->
                    _opening.value = false
                    _opened.value = thread
                },
                onFailure = { e ->
                    _opening.value = false
                    _error.value = e.userMessage()
                },
            )
        }
    }

    /**
     * opened is a StateFlow, so it keeps the thread; clearing it stops a re-collecting host from
     * navigating again.
     */
    fun consumeOpened() {
        _opened.value = null
    }

    private companion object {
        /** Debounce before a search request. */
        const val SEARCH_DELAY_MS = 300L
    }
}
