/*
 * Wraps UploadProgress as a lazy-list item, passing the current upload value from the shared form
 * state on each recomposition.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class UploadProgressItem(private val state: State<ProjectFormState>) {
    @Composable
    fun LazyItemScope.Item() {
        UploadProgress(upload = state.value.upload)
    }
}
