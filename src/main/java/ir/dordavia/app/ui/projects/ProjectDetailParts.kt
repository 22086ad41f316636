/*
 * Small composables shared by the project detail page: a title block, a padded section card,
 * headings with an icon, body text, a wrapping row of tags, rows for the archive and source files,
 * and the project's outbound links. ArchiveRow keeps its own busy and failed states across
 * recompositions. It hands them to a DownloadSaveTask, which it starts on a coroutine scope tied
 * to the row. The saved file takes the name the app container gives that project's archive, and
 * DetailLinks opens links through the platform URI handler.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.ui.components.DownloadSaveTask
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.Tag
import ir.dordavia.app.ui.theme.DordaviaColors
import kotlinx.coroutines.launch

/** The project's title, with an optional line under it. */
@Composable
internal fun TitleBlock(title: String, subtitle: String?) {
    Column {
        // A blank title, spaces included, shows a fixed fallback instead of an empty headline.
        Text(title.ifBlank { "بدون عنوان" }, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
        // A null subtitle draws no second line at all.
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = DordaviaColors.muted) }
    }
}

/** One section of the detail page on a panel. */
@Composable
internal fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Panel(Modifier.fillMaxWidth()) {
        // The caller's content runs in this Column's scope, so its children get the 12dp spacing.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
internal fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
}

/** The shared section heading with the section's icon at its end. */
@Composable
internal fun SectionHeading(title: String, icon: ImageVector) {
    // The qualified name reaches the shared components version, since this file's own
    // SectionHeading has the same name and would otherwise call itself.
    ir.dordavia.app.ui.components.SectionHeading(title, action = { Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) })
}

/** The description as written: its Markdown is shown as plain text. */
@Composable
internal fun MarkdownBody(text: String) = Body(text)

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipWrap(items: List<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // FlowRow moves tags onto a new line when the width runs out; an empty list draws nothing.
        items.forEach { Tag(it) }
    }
}

/** The archive row: downloads the archive into the file [DordaviaApp.container]'s archiveFileOf names. */
@Composable
internal fun ArchiveRow(projectId: Int, url: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy is only ever set to true in this file, so clearing it after the download is left to
    // DownloadSaveTask, which receives both states.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    FileRow(Icons.Default.FolderZip, "فایل فشردهٔ پروژه") {
        // Disabling the button while busy keeps a second tap from starting a second download into
        // the same file.
        TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            val name = DordaviaApp.container(context).archiveFileOf(projectId).name
            scope.launch { DownloadSaveTask(context, ApiClient.absoluteUrl(url).orEmpty(), name, busy, failed).run() }
        }) { Text(if (busy.value) "در حال دریافت…" else "دریافت فایل") }
    }
    if (failed.value) Text("دریافت فایل انجام نشد.", style = MaterialTheme.typography.labelSmall, color = DordaviaColors.dangerText)
}

@Composable
internal fun SourceRow(projectId: Int) = FileRow(Icons.Default.Code, "کد منبع پروژه بارگذاری شده است.") {}

@Composable
private fun FileRow(icon: ImageVector, text: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the text the width left after the icon and the action, which pushes the
        // action to the row's end.
        Text(text, Modifier.weight(1f).padding(horizontal = 10.dp), style = MaterialTheme.typography.bodyMedium)
        action()
    }
}

/** The live and GitHub links that are set; a tap opens one. */
@Composable
internal fun DetailLinks(project: Project) {
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Blank links are dropped. With only a live link set the column holds one row, and with
        // neither set it is empty.
        listOf("نسخهٔ زنده" to project.live_link, "گیت‌هاب" to project.github_link).filter { it.second.isNotBlank() }.forEach { (label, link) ->
            Row(Modifier.fillMaxWidth().clickable { uriHandler.openUri(link) }, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Link, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.padding(start = 10.dp)) {
                    Text(label, style = MaterialTheme.typography.titleSmall)
                    // A single line with an ellipsis keeps a long URL from making the row taller.
                    Text(link, style = MaterialTheme.typography.labelSmall, color = DordaviaColors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
