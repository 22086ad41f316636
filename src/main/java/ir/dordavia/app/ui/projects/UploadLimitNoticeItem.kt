/*
 * Shows a neutral notice giving the per-file upload size limit in megabytes, taken from
 * uploadLimitMb in the form state and formatted with Persian.number before it is placed in the
 * message.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.util.Persian

private class UploadLimitNoticeItem(private val state: State<ProjectFormState>) {
    @Composable
    fun LazyItemScope.Item() {
        NoticeBanner(
            message = "حداکثر حجمی که می‌توانید برای هر فایل بفرستید ${Persian.number(state.value.uploadLimitMb)} مگابایت است.",
            tone = NoticeTone.Neutral,
        )
    }
}
