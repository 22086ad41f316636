/*
 * Loads the home feed in a fixed order: the dashboard first, then page 1 of the "mine" projects,
 * then the unread count. The state goes to Loading, then to Failed with the first error's message,
 * or to Loaded with a HomeFeed.
 */
package ir.dordavia.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Dashboard + recent projects + unread count in one go. */
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<HomeFeed>>(Async.Loading)
    val state: StateFlow<Async<HomeFeed>> = _state.asStateFlow()

    /**
     * Loading starts as soon as the view model is built, so the first value seen is Loading.
     */
    init { refresh() }

    fun refresh() {
        _state.value = Async.Loading
        viewModelScope.launch {
            // Each return@launch ends the chain at the first failure, so a failed dashboard call
            // never requests projects.
            repository.dashboard()
                .onFailure { _state.value = Async.Failed(it.userMessage()); return@launch }
                .onSuccess { dashboard ->
                    repository.projects("mine", 1)
                        .onFailure { _state.value = Async.Failed(it.userMessage()); return@launch }
                        .onSuccess { page ->
                            // A failed unread count falls back to zero instead of failing the feed.
                            val unread = repository.unreadCount().getOrDefault(0)
                            // Only the first four projects of the page are kept: a page of ten
                            // shows four, and a page of two shows two.
                            _state.value = Async.Loaded(
                                HomeFeed(
                                    dashboard,
                                    unread,
                                    page.results.take(4),
                                )
                            )
                        }
                }
        }
    }
}
