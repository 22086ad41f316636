package ir.dordavia.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.remote.ChatThread
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads the viewer's chat threads for the inbox list. */
class MessagesViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<List<ChatThread>>>(Async.Loading)
    val state = _state.asStateFlow()

    private var loaded = false

    fun load() {
        // Only the first call fetches. Later calls leave the state alone, and refresh is the way
        // to refetch.
        if (loaded) return
        loaded = true
        fetch(showSpinner = true)
    }

    fun refresh() = fetch(showSpinner = false)

    private fun fetch(showSpinner: Boolean) {
        // Refreshes keep the current list showing instead of switching back to Loading.
        if (showSpinner) _state.value = Async.Loading
        viewModelScope.launch {
            repository.conversations()
                .onSuccess { _state.value = Async.Loaded(it) }
                .onFailure {
                    // Don't blank out a list we already have just because a refresh failed.
                    if (_state.value !is Async.Loaded) _state.value = Async.Failed(it.userMessage())
                }
        }
    }

    /** Refetches the threads after a message was sent. */
    fun noteSent(threadId: Int) = fetch(showSpinner = false)
}
