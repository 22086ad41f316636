/*
 * Holds the notification list in state, which refresh reloads with the unread-only filter. The
 * mark-read actions patch that list locally instead of fetching it again. busy stops markAllRead
 * calls from overlapping, and job keeps only the newest refresh running.
 */
package ir.dordavia.app.ui.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.remote.Notification
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Notifications list + mark-read actions. */
class NotificationsViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<List<Notification>>>(Async.Loading)
    val state: StateFlow<Async<List<Notification>>> = _state.asStateFlow()

    private val _unreadOnly = MutableStateFlow(false)
    val unreadOnly: StateFlow<Boolean> = _unreadOnly.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * A new refresh cancels the running one, so a slow earlier request can't overwrite results for
     * a newer filter.
     */
    private var job: Job? = null

    init { refresh() }

    fun setUnreadOnly(value: Boolean) {
        // Setting the value it already has returns early, so no reload is started.
        if (_unreadOnly.value == value) return
        _unreadOnly.value = value
        refresh()
    }

    fun refresh() {
        _state.value = Async.Loading
        job?.cancel()
        job = viewModelScope.launch {
            repository.notifications(_unreadOnly.value)
                .onSuccess { page -> _state.value = Async.Loaded(page.results) }
                .onFailure { _state.value = Async.Failed(it.userMessage()) }
        }
    }

    fun markRead(id: Int) {
        viewModelScope.launch {
            // A failure is ignored and the list stays as it is. On success only the item with the
            // same id is replaced; when valueOrNull is null, the state becomes an empty Loaded
            // list.
            repository.markRead(id).onSuccess { updated ->
                val cur = _state.value.valueOrNull.orEmpty()
                _state.value = Async.Loaded(cur.map { if (it.id == updated.id) updated else it })
            }
        }
    }

    fun markAllRead() {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            repository.markAllRead()
                .onSuccess {
                    val cur = _state.value.valueOrNull.orEmpty()
                    // Every item is marked read locally through copy, with no refetch.
                    _state.value = Async.Loaded(cur.map { it.copy(is_read = true) })
                }
                .onFailure { _state.value = Async.Loaded(_state.value.valueOrNull.orEmpty()) }
            // This is reset after either outcome, so the action can run again.
            _busy.value = false
        }
    }
}
