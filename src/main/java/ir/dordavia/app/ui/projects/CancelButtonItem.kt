/*
 * Renders a quiet cancel button as a lazy-list item; it calls onBack and stays disabled while the
 * form state reports saving.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.dordavia.app.ui.components.QuietButton

private class CancelButtonItem(private val onBack: () -> Unit, private val state: State<ProjectFormState>) {
    @Composable
    fun LazyItemScope.Item() {
        QuietButton(
            text = "انصراف",
            onClick = onBack,
            enabled = !state.value.saving,
        )
    }
}
