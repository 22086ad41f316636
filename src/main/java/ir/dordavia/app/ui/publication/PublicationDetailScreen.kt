/*
 * Shows one article or video, chosen by kind and id, through a view model that exposes two flows:
 * the load state and whether the publication is the user's own. A keyed LaunchedEffect starts the
 * load. The state then picks a loading box, an error notice with retry, or the body.
 * PublicationBody builds a lazy list of cover, title and optional blocks. PublicationCover
 * resolves the cover address through ApiClient and falls back to a kind-specific placeholder, and
 * isApproved reads the status string.
 */
package ir.dordavia.app.ui.publication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.Publication
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.CoverPlaceholder
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.theme.DordaviaShape

/**
 * نمایش جزئیات یک مقاله یا ویدیو.
 * اگر کاربر فعلی نویسندهٔ همین انتشار باشد، دکمهٔ ویرایش هم نشان داده می‌شود
 * و بقیهٔ کاربران فقط نمایش را می‌بینند.
 */
@Composable
fun PublicationDetailScreen(
    kind: PublicationKind,
    publicationId: Int,
    onEdit: (Int) -> Unit,
    onBack: () -> Unit,
    model: PublicationDetailViewModel = viewModel(),
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state and the last value is kept.
    val state by model.state.collectAsStateWithLifecycle()
    val mine by model.mine.collectAsStateWithLifecycle()
    // The effect reruns only when kind or publicationId changes, so recomposition alone does not
    // reload. This call leaves force unset, unlike the retry action.
    LaunchedEffect(kind, publicationId) { model.load(kind, publicationId) }

    // Any kind other than ARTICLE gets the video title.
    DordaviaScreen(
        title = if (kind == PublicationKind.ARTICLE) "مقاله" else "ویدیو",
        onBack = onBack,
        barActions = {
            if (mine) {
                // The callback gets the id the screen was opened with, not an id read from the
                // loaded publication.
                IconButton(onClick = { onEdit(publicationId) }) { Icon(Icons.Default.Edit, contentDescription = "ویرایش") }
            }
        },
    ) { pad ->
        when (val async = state) {
            is Async.Loading -> LoadingBox(pad)
            is Async.Failed -> ErrorNotice(
                message = async.message,
                padding = pad,
                onRetry = { model.load(kind, publicationId, force = true) },
            )
            is Async.Loaded -> PublicationBody(async.value, kind, mine, pad)
        }
    }
}

/**
 * Each block is its own lazy item with 14dp between items, so blocks that are skipped leave no
 * empty gap.
 */
@Composable
private fun PublicationBody(
    publication: Publication,
    kind: PublicationKind,
    mine: Boolean,
    pad: PaddingValues,
) {
    LazyColumn(
        contentPadding = PagePadding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // The cover is always the first item, whether it is an image or a placeholder.
        item { PublicationCover(publication, kind) }
        item {
            Text(publication.title, style = MaterialTheme.typography.headlineSmall)
        }
        // انتشار تأییدنشده فقط برای غیرنویسنده با هشدار همراه است.
        if (!publication.isApproved && !mine) {
            // For example, status "pending" with mine false shows this line, while the same status
            // with mine true hides it.
            item {
                Text("این انتشار هنوز تأیید نشده است.", style = MaterialTheme.typography.bodyMedium)
            }
        }
        // A summary made only of whitespace counts as blank and adds no item.
        if (publication.summary.isNotBlank()) {
            item {
                Text(publication.summary, style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (publication.body.isNotBlank()) {
            // The heading and the body share one item, so they are shown only together and only
            // when the body is not blank.
            item {
                Text(
                    if (kind == PublicationKind.VIDEO) "توضیحات ویدیو" else "متن مقاله",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(publication.body, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Only a text note is shown here, and no action is attached to it.
        if (publication.has_file) {
            item {
                Text(
                    if (kind == PublicationKind.VIDEO) "فایل ویدیو موجود است" else "فایل مقاله موجود است",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // This trailing spacer adds to the list's content padding, so the last text does not sit
        // against the bottom edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Both branches use the same full-width 190dp clipped frame, so the layout keeps its height
 * whether or not a cover exists.
 */
@Composable
private fun PublicationCover(publication: Publication, kind: PublicationKind) {
    // تصویر جلد از آدرس کاور انتشار.
    val coverUrl = ApiClient.absoluteUrl(publication.cover_url)
    if (coverUrl != null) {
        // Crop fills the frame and trims overflow, crossfade fades the image in once loaded, and
        // the null description marks the image as decorative.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(coverUrl)
                .crossfade(true)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp)
                .clip(DordaviaShape.panel),
        )
    } else {
        // اگر کاور نداشت، آیکن موضوعی نمایش داده می‌شود.
        CoverPlaceholder(
            icon = if (kind == PublicationKind.VIDEO) Icons.Default.Movie else Icons.Default.MenuBook,
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp)
                .clip(DordaviaShape.panel),
            radius = 14.dp,
        )
    }
}

/**
 * The match is exact and case-sensitive, so any other status string, such as "Approved", counts as
 * not approved.
 */
private val Publication.isApproved: Boolean
    get() = status == "approved"
