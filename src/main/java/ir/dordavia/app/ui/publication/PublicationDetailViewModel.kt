/*
 * Loads one publication by kind and id into a state flow that moves from loading to loaded or
 * failed, and separately records whether the signed-in user owns it. Each load call starts a
 * coroutine in the view model scope and cancels the previous one, so only the newest request
 * writes state. Ownership is worked out only after the publication arrives, by comparing its owner
 * with the username of the cached or freshly fetched user.
 */
package ir.dordavia.app.ui.publication

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.data.remote.Publication
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PublicationDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DordaviaRepository = DordaviaApp.container(app)
    private var kind: PublicationKind = PublicationKind.ARTICLE
    private var publicationId: Int = 0
    private var job: Job? = null
    private val _state = MutableStateFlow<Async<Publication>>(Async.Loading)
    val state: StateFlow<Async<Publication>> = _state.asStateFlow()
    private val _mine = MutableStateFlow(false)
    val mine: StateFlow<Boolean> = _mine.asStateFlow()

    fun load(kind: PublicationKind, id: Int, force: Boolean = false) {
        // Skips the fetch only when the same kind and id are already loaded and force is false; a
        // Loading or Failed state always refetches, so a retry works without force.
        if (id == publicationId && kind == this.kind && !force && _state.value is Async.Loaded) return
        this.kind = kind
        publicationId = id
        _state.value = Async.Loading
        // Cancelling here stops a slower earlier request from overwriting the newer publication
        // after the user switches ids.
        job?.cancel()
        job = viewModelScope.launch {
            repository.publication(kind, id).onSuccess { value ->
                _state.value = Async.Loaded(value)
                // Fall back to fetching the profile when no user is cached yet
                val user = repository.currentUser.value ?: repository.me().getOrNull()
                // Stays false when no user is cached and the profile fetch fails.
                _mine.value = user != null && value.owner == user.username
            }.onFailure { _state.value = Async.Failed(it.userMessage()) }
        }
    }
}
