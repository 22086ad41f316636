/*
 * Holds the new-ticket form state and submits it. The field setters truncate input and clear any
 * error. submit checks canSubmit, sets saving and sends a snapshot of the state taken before the
 * coroutine starts. On success createdId gets the new ticket's id; on failure error gets a user
 * message.
 */
package ir.dordavia.app.ui.tickets

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ViewModel + state holder for the "open a new ticket" flow.
class TicketNewViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DordaviaRepository = DordaviaApp.container(app)

    private val _state = MutableStateFlow(NewTicketState())
    val state: StateFlow<NewTicketState> = _state.asStateFlow()

    fun setSubject(value: String) {
        // Clearing error on edit hides a stale failure as soon as the input changes; a
        // 201-character subject is stored as 200.
        _state.update { it.copy(subject = value.take(MAX_SUBJECT), error = null) }
    }

    fun setMessage(value: String) {
        _state.update { it.copy(message = value.take(MAX_MESSAGE), error = null) }
    }

    fun submit() {
        val s = _state.value
        // canSubmit also requires saving to be false, so a second tap while a request runs does
        // nothing.
        if (!s.canSubmit) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            repository.createTicket(s.subject, s.message)
                .onSuccess { ticket ->
                    _state.update { it.copy(saving = false, createdId = ticket.id) }
                }
                .onFailure { e ->
                    _state.update { it.copy(saving = false, error = e.userMessage()) }
                }
        }
    }

    private companion object {
        const val MAX_SUBJECT = 200
        const val MAX_MESSAGE = 4000
    }
}
