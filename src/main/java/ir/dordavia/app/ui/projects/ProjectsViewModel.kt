/*
 * Drives a paged project list for the UI, exposing an Async state of PagedProjects together with
 * the chosen scope. Each reset (init, scope change, refresh, retry) shows Loading, cancels the
 * running job and fetches page 1, while loadMore appends later pages to the loaded list. Both
 * paths launch in viewModelScope and share the job field.
 */
package ir.dordavia.app.ui.projects

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Paged list of projects, filtered by scope. */
class ProjectsViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<PagedProjects>>(Async.Loading)
    val state: StateFlow<Async<PagedProjects>> = _state.asStateFlow()

    /** Scope filter: [SCOPE_PUBLIC] (default) or [SCOPE_MINE]. */
    private val _scope = MutableStateFlow(SCOPE_PUBLIC)
    val scope: StateFlow<String> = _scope.asStateFlow()

    /** The page request in flight; a new first-page load cancels it. */
    private var job: Job? = null

    init { load(reset = true) }

    /**
     * Picking the scope that is already active is ignored, so it causes no reload.
     */
    fun setScope(scope: String) { if (scope != _scope.value) { _scope.value = scope; load(reset = true) } }

    fun refresh() = load(reset = true)
    fun retry() = load(reset = true)

    fun loadMore() {
        // Paging stops unless the state is Loaded, a next page exists and no append is running, so
        // repeated calls cannot fetch one page twice.
        val current = _state.value.valueOrNull ?: return
        val next = current.nextPage ?: return
        if (current.loadingMore) return
        _state.value = Async.Loaded(current.copy(loadingMore = true))
        // Storing the job lets a later reset cancel this append.
        job = viewModelScope.launch {
            val result = repository.projects(_scope.value, next)
            // On success, items are appended to the latest state, and the page counter advances;
            // for example, next 3 with a non-null page.next gives nextPage 4.
            result.fold(
                onSuccess = { page ->
                    val latest = _state.value.valueOrNull ?: return@fold
                    _state.update { Async.Loaded(latest.copy(items = latest.items + page.results, nextPage = if (page.next != null) next + 1 else null, loadingMore = false)) }
                },
                onFailure = { _state.value.valueOrNull?.let { latest -> _state.update { Async.Loaded(latest.copy(loadingMore = false)) } } },
            )
        }
    }

    private fun load(reset: Boolean) {
        _state.value = Async.Loading
        job?.cancel()
        job = viewModelScope.launch {
            // Page 1 is fetched here, so nextPage becomes 2 when the server reports more pages.
            repository.projects(_scope.value, 1).fold(
                onSuccess = { page ->
                    _state.value = Async.Loaded(PagedProjects(page.results, if (page.next != null) 2 else null))
                },
                onFailure = { _state.value = Async.Failed(it.userMessage()) },
            )
        }
    }

    companion object {
        const val SCOPE_PUBLIC = "public"
        const val SCOPE_MINE = "mine"
    }
}
