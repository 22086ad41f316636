package ir.dordavia.app.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Holds a destination path waiting to be navigated to.
 *
 * [consume] is single-shot, so a destination is applied only once.
 */
object PendingDestination {
    /**
     * Holds only the latest path, so a second post before consume replaces the first.
     */
    private val _path = MutableStateFlow<String?>(null)
    val path: StateFlow<String?> = _path

    /** Records a destination to navigate to. A blank path clears it. */
    fun post(path: String?) {
        // Blank becomes null, so observers never get an empty path.
        _path.value = path?.takeIf { it.isNotBlank() }
    }

    /** Returns the pending destination and clears it, so it is applied exactly once. */
    fun consume(): String? = _path.getAndUpdate { null }
}
