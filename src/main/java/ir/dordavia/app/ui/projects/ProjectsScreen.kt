/*
 * Shows a paged list of projects, switchable between the user's own projects and public ones, with
 * the data supplied by ProjectsViewModel. ProjectsScreen collects the model's state and scope
 * flows and draws scope chips that call setScope. It then branches on the Async state, handing a
 * loaded PagedProjects to ProjectList, which shows either an empty notice or a LazyColumn of
 * ProjectCard items. Scrolling near the end sets a derived flag, and a LaunchedEffect turns that
 * flag into a loadMore call. ProjectCard and ProjectCover are public and draw one project: its
 * cover, status, file badges and at most three technology tags.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.AddButton
import ir.dordavia.app.ui.components.ChipRow
import ir.dordavia.app.ui.components.CoverPlaceholder
import ir.dordavia.app.ui.components.EmptyNotice
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.ListPadding
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.StatusChip
import ir.dordavia.app.ui.components.Tag
import ir.dordavia.app.ui.components.TopInset
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.projects.ProjectsViewModel.Companion.SCOPE_MINE
import ir.dordavia.app.ui.projects.ProjectsViewModel.Companion.SCOPE_PUBLIC
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape
import ir.dordavia.app.util.Persian

@Composable
fun ProjectsScreen(
    onOpenProject: (Int) -> Unit,
    onNewProject: () -> Unit,
    model: ProjectsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so flow updates from the model are
    // not drawn while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val scope by model.scope.collectAsStateWithLifecycle()
    // The list state is hoisted here so that the same instance drives both the LazyColumn in
    // ProjectList and the load-more check below; the scroll position survives recompositions and
    // changes of Async state.
    val listState = rememberLazyListState()

    // Request the next page once the last visible item is within three of the end.
    val shouldLoadMore by remember(listState) {
        // Readers are notified only when the boolean flips. Example: with 20 items counted and the
        // last visible index at 17, 17 >= 20 - 3 is true. The totalItemsCount > 0 guard matters
        // because an empty list defaults last to 0, and 0 >= -3 would otherwise request a page.
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            listState.layoutInfo.totalItemsCount > 0 &&
                last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Keyed on the flag, so loadMore runs once per false-to-true transition rather than on every
    // scroll frame; it runs again only after the flag drops back to false and rises once more.
    LaunchedEffect(shouldLoadMore) { if (shouldLoadMore) model.loadMore() }

    DordaviaScreen(
        title = "پروژه‌ها",
        floatingAction = { AddButton(onNewProject) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(top = padding.TopInset())) {
            // Each label is paired with its selected flag. In onSelect, index 0 maps to SCOPE_MINE
            // and every other index maps to SCOPE_PUBLIC.
            ChipRow(
                labels = listOf("پروژه‌های من" to (scope == SCOPE_MINE), "همهٔ پروژه‌ها" to (scope == SCOPE_PUBLIC)),
                onSelect = { model.setScope(if (it == 0) SCOPE_MINE else SCOPE_PUBLIC) },
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            // The delegated state is copied into s so that the smart casts to Async subtypes can
            // read message and value.
            when (val s = state) {
                is Async.Loading -> LoadingBox(modifier = Modifier.fillMaxSize())
                is Async.Failed -> ErrorNotice(s.message, modifier = Modifier.fillMaxSize()) { model.retry() }
                is Async.Loaded -> ProjectList(s.value, listState, padding, scope, onOpenProject, onNewProject)
            }
        }
    }
}

@Composable
private fun ProjectList(
    projects: PagedProjects,
    state: LazyListState,
    padding: PaddingValues,
    scope: String,
    onOpenProject: (Int) -> Unit,
    onNewProject: () -> Unit,
) {
    // When there are no items, the LazyColumn is never composed, so totalItemsCount stays 0 and
    // shouldLoadMore stays false.
    if (projects.items.isEmpty()) {
        // Only the user's own scope offers an add action wired to onNewProject; the public scope
        // shows a notice with no button.
        if (scope == SCOPE_MINE) {
            EmptyNotice(
                "هنوز پروژه‌ای ندارید",
                "اولین پروژه‌تان را اضافه کنید تا در پیکابیت دیده شود.",
                Modifier.fillMaxSize(),
                Icons.Filled.Code,
                "افزودن پروژه",
                onNewProject,
            )
        } else {
            EmptyNotice(
                "هنوز پروژهٔ تأییدشده‌ای نیست",
                "به‌زودی پروژه‌های تأییدشده اینجا نمایش داده می‌شوند.",
                Modifier.fillMaxSize(),
                Icons.Filled.Code,
            )
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = state,
        contentPadding = padding.ListPadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each row is looked up by index, and the click passes the project's id rather than its
        // position.
        items(projects.items.size) { i ->
            ProjectCard(projects.items[i]) { onOpenProject(projects.items[i].id) }
        }
        // The footer row exists only while another page is available. It also counts toward
        // totalItemsCount, so the three-item threshold includes it.
        if (projects.nextPage != null) {
            item {
                // The footer text switches between a loading message and a scroll hint based on
                // the model's loadingMore flag.
                Text(
                    if (projects.loadingMore) "در حال بارگذاری…" else "برای دیدن بیشتر پایین بیایید",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
fun ProjectCard(project: Project, onClick: () -> Unit) {
    Panel(
        Modifier.fillMaxWidth(),
        onClick = onClick,
    ) {
        Column {
            ProjectCover(project)
            Column(Modifier.padding(17.dp)) {
                // A blank title falls back to a fixed placeholder string. Titles longer than two
                // lines are ellipsized.
                Text(
                    project.title.ifBlank { "بدون عنوان" },
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The gap is added only together with the description, so cards without one do not
                // get extra space under the title.
                if (project.short_description.isNotBlank()) {
                    VerticalGap(6)
                    Text(
                        project.short_description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                VerticalGap(12)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatusChip(project.status, project.status_label)
                    // Each badge depends on its own flag and appears in a fixed order: archive,
                    // source code, cover.
                    if (project.has_archive) FileBadge(Icons.Filled.Inventory2)
                    if (project.has_source_code) FileBadge(Icons.Filled.Code)
                    if (project.has_cover) FileBadge(Icons.Filled.Image)
                }
                if (project.technologies_list.isNotEmpty()) {
                    VerticalGap(10)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // At most three tags are shown. Example: with five technologies, three
                        // tags are shown plus a "+2" tag whose number Persian.number formats; with
                        // three or fewer, no extra tag appears.
                        project.technologies_list.take(3).forEach { Tag(it) }
                        val extra = project.technologies_list.size - 3
                        if (extra > 0) Tag("+${Persian.number(extra)}")
                    }
                }
            }
        }
    }
}

@Composable
fun ProjectCover(project: Project, height: Int = 168) {
    val shape = DordaviaShape.top(12.dp)
    val url = ApiClient.absoluteUrl(project.cover_url)
    // When absoluteUrl returns null, no image request is made and the code-icon placeholder is
    // shown.
    if (url == null) {
        CoverPlaceholder(Icons.Filled.Code, Modifier.fillMaxWidth().height(height.dp).clip(shape))
    } else {
        // While loading, the image icon is shown. On error, it falls back to the same code icon
        // used for a missing cover. Crop fills the fixed-height box, and clip applies the
        // top-rounded shape.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(height.dp).clip(shape),
            loading = { CoverPlaceholder(Icons.Filled.Image, Modifier.fillMaxSize()) },
            error = { CoverPlaceholder(Icons.Filled.Code, Modifier.fillMaxSize()) },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun FileBadge(icon: ImageVector) {
    // The badge is icon-only and passes a null content description, so screen readers get no label
    // for it.
    Surface(shape = DordaviaShape.chip, color = DordaviaColors.chip, border = BorderStroke(1.dp, DordaviaColors.chipEdge)) {
        Icon(icon, null, tint = DordaviaColors.muted, modifier = Modifier.padding(6.dp).size(15.dp))
    }
}
