/*
 * Renders the project-archive row of a lazy list: a tile that opens a document picker limited to
 * ZIP MIME types, a clear action routed to the view model, and a small hint text beneath. Every
 * shown value is read from the shared form state, so the row recomposes when that state changes.
 */
package ir.dordavia.app.ui.projects

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ir.dordavia.app.ui.components.VerticalGap

private class ArchivePickerItem(
    private val archivePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val vm: ProjectEditViewModel,
    private val state: State<ProjectFormState>,
) {
    @Composable
    fun LazyItemScope.Item() {
        Column(
            content = {
                PickerTile(
                    label = state.value.archiveName?.let { "فایل: $it" }
                        ?: "انتخاب فایل ZIP پروژه",
                    onClick = { archivePicker.launch(arrayOf("application/zip", "application/x-zip-compressed")) },
                    onClear = { vm.setArchive(null) },
                    canClear = state.value.archiveUri != null,
                )
                VerticalGap(height = 8)
                Text(
                    text = "اگر اینترنت قطع شود، آپلود از همان‌جا ادامه پیدا می‌کند و لازم نیست فایل را دوباره انتخاب کنید.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        )
    }
}
