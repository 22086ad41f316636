/*
 * Renders the primary save button as a lazy-list item; its label switches while saving, and
 * enabling follows canSave from the form state.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.dordavia.app.ui.components.PrimaryButton

private class SaveButtonItem(
    private val vm: ProjectEditViewModel,
    private val state: State<ProjectFormState>,
) {
    @Composable
    fun LazyItemScope.Item() {
        PrimaryButton(
            text = if (state.value.saving) "در حال ذخیره…" else "ذخیرهٔ پروژه",
            onClick = vm::save,
            enabled = state.value.canSave,
            loading = state.value.saving || state.value.uploading,
        )
    }
}
