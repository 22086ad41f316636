/*
 * Holds one paged list of publications, filtered by a kind and a scope, and publishes it through a
 * state flow. load fetches page 1 and replaces the list, while loadMore appends the next page;
 * both read the kind and scope fields and share the job handle, so a fresh first-page load cancels
 * whichever request was stored last. loadMore does nothing until load has produced a loaded state.
 */
package ir.dordavia.app.ui.publication

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PublicationsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<PagedPublications>>(Async.Loading)
    val state = _state.asStateFlow()

    private var kind: PublicationKind = PublicationKind.ARTICLE

    /** The page request in flight; a new first-page load cancels it. */
    private var job: Job? = null

    /** "public" or "mine"; selects which publications are listed. */
    private val _scope = MutableStateFlow(SCOPE_PUBLIC)
    val scope = _scope.asStateFlow()

    /**
     * Passing the current scope again does nothing; a different scope restarts the list from page
     * 1 with the stored kind.
     */
    fun setScope(scope: String) {
        if (scope == _scope.value) return
        _scope.value = scope
        load(kind, reset = true)
    }

    /**
     * A new kind always reloads; the same kind reloads only when reset is true, so load(ARTICLE,
     * false) while showing articles keeps the list.
     */
    fun load(kind: PublicationKind, reset: Boolean) {
        if (this.kind != kind) {
            this.kind = kind
            _state.value = Async.Loading
        } else if (!reset) return
        else _state.value = Async.Loading
        job?.cancel()
        job = viewModelScope.launch {
            repo.publications(kind, _scope.value, 1)
                .onSuccess { page ->
                    _state.value = Async.Loaded(
                        PagedPublications(page.results, if (page.next != null) 2 else null),
                    )
                }
                .onFailure { _state.value = Async.Failed(it.userMessage()) }
        }
    }

    fun loadMore() {
        val current = _state.value.valueOrNull ?: return
        val next = current.nextPage ?: return
        // Blocks a second concurrent fetch of the same page.
        if (current.loadingMore) return
        _state.value = Async.Loaded(current.copy(loadingMore = true))
        job = viewModelScope.launch {
            // nextPage counts on from the page requested: loading page 2 when the response has a
            // further page sets nextPage to 3.
            repo.publications(kind, _scope.value, next)
                .onSuccess { page ->
                    _state.value.valueOrNull?.let { latest ->
                        _state.value = Async.Loaded(
                            latest.copy(
                                items = latest.items + page.results,
                                nextPage = if (page.next != null) next + 1 else null,
                                loadingMore = false,
                            ),
                        )
                    }
                }
                .onFailure {
                    // On failure the items stay and only the flag clears, so a later loadMore
                    // retries the same page.
                    _state.value.valueOrNull?.let { latest ->
                        _state.value = Async.Loaded(latest.copy(loadingMore = false))
                    }
                }
        }
    }

    companion object {
        const val SCOPE_PUBLIC = "public"
        const val SCOPE_MINE = "mine"
    }
}
