/*
 * Renders one project's detail page from a view model's loading state: the screen starts a load
 * for the given id, then switches between a spinner, an error with retry, and the loaded content.
 * The loaded content is a lazy list of cards, each added only when its field has data. The cover
 * and gallery helpers resolve image paths through ApiClient.absoluteUrl before handing them to
 * Coil. The top bar shows its edit action only once a value is present, so onEdit cannot fire
 * while loading or after a failure.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.CoverPlaceholder
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape

/**
 * Detail screen for a single project.
 *
 * Once the project is loaded, an action in the top bar opens its edit screen.
 */
@Composable
fun ProjectDetailScreen(
    projectId: Int,
    onEdit: (Int) -> Unit,
    onBack: () -> Unit,
    model: ProjectDetailViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so state updates stop while the screen is in the
    // background and resume with the latest value.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on projectId, so the load runs once when the screen enters and again only if the id
    // changes, not on every recomposition.
    LaunchedEffect(projectId) { model.load(projectId) }

    // The inner padding from the scaffold is passed down to every state's content so nothing draws
    // under the bars.
    DordaviaScreen(
        title = "پروژه",
        onBack = onBack,
        barActions = {
            if (state.valueOrNull != null) {
                // Edit this project.
                IconButton(onClick = { onEdit(projectId) }) {
                    // The retry in the Failed branch reloads the same id but passes true as a
                    // second argument, which this initial effect does not.
                    Icon(Icons.Default.Code, contentDescription = "ویرایش")
                }
            }
        },
    ) { inner ->
        when (val s = state) {
            is Async.Loading -> LoadingBox(inner)
            is Async.Failed -> ErrorNotice(s.message, inner) { model.load(projectId, true) }
            is Async.Loaded -> ProjectDetailContent(s.value, inner)
        }
    }
}

@Composable
private fun ProjectDetailContent(project: Project, inner: PaddingValues) {
    // Adds to the scaffold's insets rather than replacing them; for example, a 64.dp top bar gives
    // 70.dp of top padding, and the list keeps 28.dp clear above the bottom inset.
    val pad = PaddingValues(
        start = 18.dp,
        top = inner.calculateTopPadding() + 6.dp,
        end = 18.dp,
        bottom = inner.calculateBottomPadding() + 28.dp,
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = pad,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The cover and title are always emitted, even for a project with no other data; every
        // later item depends on its field.
        item { DetailCover(project) }
        item { TitleBlock(project.title, null) }
        // Blank strings, including whitespace-only ones, are skipped so no empty card appears.
        if (project.short_description.isNotBlank()) {
            item { SectionCard { Body(project.short_description) } }
        }
        if (project.description.isNotBlank()) {
            item {
                SectionCard {
                    SectionHeading("توضیحات", Icons.Default.AutoAwesome)
                    MarkdownBody(project.description)
                }
            }
        }
        if (project.technologies_list.isNotEmpty()) {
            item {
                SectionCard {
                    SectionHeading("تکنولوژی‌های مصرف شده", Icons.Default.PlayArrow)
                    ChipWrap(project.technologies_list)
                }
            }
        }
        // The section appears if either flag is set, and each row inside checks its own flag, so a
        // project with only source code shows just that row.
        if (project.has_archive || project.has_source_code) {
            item {
                SectionCard {
                    SectionHeading("محصول نهایی", Icons.Default.FolderZip)
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The archive row gets the project's archive URL as well as its id, while
                        // the source row gets only the id.
                        if (project.has_archive) ArchiveRow(project.id, project.archive_url)
                        if (project.has_source_code) SourceRow(project.id)
                    }
                }
            }
        }
        // Either link alone is enough to show the links card.
        if (project.live_link.isNotBlank() || project.github_link.isNotBlank()) {
            item { SectionCard { DetailLinks(project) } }
        }
        // Without a card wrapper, the gallery heading and strip sit directly on the list
        // background.
        if (project.gallery.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeading("گالری", Icons.Default.PhotoLibrary)
                    GalleryStrip(project)
                }
            }
        }
    }
}

/**
 * Project cover.
 *
 * The image is shown in full (`ContentScale.Fit`, not center-crop) within a bounded band:
 *  - `heightIn(max = 320.dp)` caps the height of the cover;
 *  - `wrapContentHeight()` keeps a short cover from being stretched into a tall box.
 * Without a cover URL a placeholder with a code icon is shown instead.
 */
@Composable
internal fun DetailCover(project: Project) {
    // A null result selects the placeholder branch below.
    val url = ApiClient.absoluteUrl(project.cover_url)
    val shape = DordaviaShape.panel
    // Both branches share this frame, so the placeholder fills the same width, height cap, clipped
    // shape, and background as a real cover. Clip comes before background so the fade is cut to
    // the panel shape.
    val frame = Modifier
        .fillMaxWidth()
        .heightIn(max = 320.dp)
        .wrapContentHeight()
        .clip(shape)
        .background(DordaviaColors.coverFade)
    if (url != null) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = frame,
        )
    } else {
        // The placeholder receives the shared frame so the page layout does not jump between
        // covers with and without an image.
        CoverPlaceholder(Icons.Default.Code, frame, 14.dp)
    }
}

/**
 * The project gallery.
 *
 * - Two images per row, each taking half of the row.
 * - Each image keeps its own shape (`ContentScale.Fit`) and is at most 260.dp high.
 */
@Composable
internal fun GalleryStrip(project: Project) {
    // Only the horizontal gap uses this value; the 10.dp vertical spacing between rows is a
    // separate literal that matches it.
    val gap = 10.dp

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) splits the images into rows of two with a shorter final row, so five images
        // give rows of 2, 2 and 1.
        project.gallery.chunked(2).forEach { row ->
            // Each tile gets exactly half the row so a pair lines up at gutter-width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { img ->
                    val url = ApiClient.absoluteUrl(img.url)
                    // Clipping and background are applied to the weighted tile, so the well color
                    // shows around an image that Fit leaves narrower or shorter than the tile.
                    val frameMod = Modifier
                        .weight(1f)
                        .clip(DordaviaShape.control)
                        .background(DordaviaColors.sourceWell)
                    Box(modifier = frameMod) {
                        // The image fills the tile's width, and the 260.dp cap limits tall images,
                        // which Fit then scales down inside that bound.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(url)
                                .crossfade(true)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 260.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // When a row has an odd count, the empty half keeps the tiles from
                // stretching to full width and lets a single image sit left-aligned.
                repeat(2 - row.size) {
                    // Since chunked(2) makes rows of one or two images, this repeats zero or one
                    // time and never gets a negative count.
                    Box(Modifier.weight(1f))
                }
            }
        }
    }
}
