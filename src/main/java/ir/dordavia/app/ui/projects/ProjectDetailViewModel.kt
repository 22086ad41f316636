/*
 * Keeps one project's details as an observable Async state that starts as Loading. Each load sets
 * Loading, cancels any earlier request and fetches from the repository in viewModelScope, and the
 * result becomes Loaded or Failed.
 */
package ir.dordavia.app.ui.projects

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads the details of a single project. */
class ProjectDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: DordaviaRepository = DordaviaApp.container(app)

    private val _state = MutableStateFlow<Async<Project>>(Async.Loading)
    val state: StateFlow<Async<Project>> = _state.asStateFlow()

    /**
     * Stays 0 until the first load, and is compared with the next id to skip repeat fetches.
     */
    private var projectId = 0
    private var job: Job? = null

    fun load(id: Int, force: Boolean = false) {
        // A repeat call for the same id returns early only once it is Loaded. A pending or failed
        // load, or force, fetches again.
        if (id == projectId && !force && _state.value is Async.Loaded) return
        projectId = id
        _state.value = Async.Loading
        // A request still running for an earlier id is cancelled, so its reply never lands.
        job?.cancel()
        job = viewModelScope.launch {
            repository.project(id)
                .onSuccess { _state.value = Async.Loaded(it) }
                .onFailure { _state.value = Async.Failed(it.userMessage()) }
        }
    }
}
