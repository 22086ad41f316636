/*
 * Holds the ticket list for the screen as a state flow. It starts in Loading, fetches page 1 from
 * the repository when created and on each refresh, and then holds either Loaded results or a
 * Failed user message.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TicketsViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DordaviaRepository = DordaviaApp.container(app)
    private val _state = MutableStateFlow<Async<List<Ticket>>>(Async.Loading)
    val state: StateFlow<Async<List<Ticket>>> = _state.asStateFlow()

    /**
     * The first fetch starts as soon as the view model is built, so observers see Loading followed
     * by a result.
     */
    init { refresh() }

    fun refresh() {
        // Resetting to Loading before the launch means a refresh replaces any earlier result or
        // error with progress.
        _state.value = Async.Loading
        viewModelScope.launch {
            // Only page 1 is requested, and its results replace the whole list.
            repository.tickets(1)
                .onSuccess { _state.value = Async.Loaded(it.results) }
                .onFailure { _state.value = Async.Failed(it.userMessage()) }
        }
    }
}
