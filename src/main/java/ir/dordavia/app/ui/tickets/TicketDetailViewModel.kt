/*
 * Loads one ticket into state and lets the user post a reply to it. load records the ticket id and
 * starts a fetch, cancelling any earlier fetch; send posts the trimmed draft against that recorded
 * id, so load must run first. A successful reply clears the draft and replaces the shown ticket
 * with the one the repository returns. A failed reply sets error and leaves state unchanged.
 */
package ir.dordavia.app.ui.tickets

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.remote.Ticket
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TicketDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DordaviaRepository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<Ticket>>(Async.Loading)
    val state: StateFlow<Async<Ticket>> = _state.asStateFlow()

    private val _reply = MutableStateFlow("")
    val reply: StateFlow<String> = _reply.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var ticketId: Int = 0
    private var job: Job? = null

    fun load(id: Int, force: Boolean = false) {
        // The same ticket is fetched again once loaded only when forced; a Loading or Failed state
        // always refetches.
        if (id == ticketId && !force && _state.value is Async.Loaded) return
        ticketId = id
        _state.value = Async.Loading
        job?.cancel()
        job = viewModelScope.launch {
            repository.ticket(id)
                .onSuccess { _state.value = Async.Loaded(it) }
                .onFailure { _state.value = Async.Failed(it.userMessage()) }
        }
    }

    fun setReply(value: String) {
        // Input past 4000 characters is cut off, not rejected.
        _reply.update { value.take(MAX_REPLY) }
    }

    fun send() {
        val text = _reply.value.trim()
        // Blank drafts and a send already in flight are ignored, so a double tap posts once.
        if (text.isEmpty() || _sending.value) return
        _sending.value = true
        _error.value = null
        viewModelScope.launch {
            repository.replyToTicket(ticketId, text)
                .onSuccess { updated ->
                    _sending.value = false
                    _reply.value = ""
                    _state.value = Async.Loaded(updated)
                }
                .onFailure {
                    _sending.value = false
                    _error.value = it.userMessage()
                }
        }
    }

    private companion object {
        const val MAX_REPLY = 4000
    }
}
