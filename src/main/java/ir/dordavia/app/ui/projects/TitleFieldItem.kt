/*
 * Renders the project title input as a lazy-list item, reading the title from shared form state
 * and passing each edit to vm::setTitle.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.ImeAction

internal class TitleFieldItem(private val vm: ProjectEditViewModel, private val state: State<ProjectFormState>) {
    @Composable
    fun LazyItemScope.Item() {
        FormField(
            value = state.value.title,
            onValueChange = vm::setTitle,
            label = "عنوان پروژه",
            imeAction = ImeAction.Next,
        )
    }
}
