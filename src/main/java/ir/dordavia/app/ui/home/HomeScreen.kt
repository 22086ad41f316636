/*
 * Renders the home page from HomeViewModel state, showing a loading box, an error notice with
 * retry, or the loaded HomeFeed. The loaded feed becomes one lazy list: a project stats grid,
 * recent projects when there are any, three quick-create tiles and four section links. The screen
 * never navigates by itself. Every tap calls one of the callbacks HomeScreen receives, and retry
 * calls vm.refresh(). StatTile, RecentProjectRow, ActionTile and LinkRow are stateless pieces
 * driven only by their arguments.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.MovieCreation
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.dordavia.app.data.remote.Dashboard
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.ui.Async
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.ErrorNotice
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.StatusChip
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.components.StatBloom
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.IconTile
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape
import ir.dordavia.app.ui.theme.shelfAccents
import ir.dordavia.app.ui.theme.shelfWashes
import ir.dordavia.app.ui.theme.shelfEdges
import ir.dordavia.app.util.Persian

/**
 * Entry point for the screen. Callers supply one callback per destination, and the view model
 * comes from viewModel() unless a test or preview passes its own.
 */
@Composable
fun HomeScreen(
    onOpenProject: (Int) -> Unit,
    onOpenProjects: () -> Unit,
    onOpenArticles: () -> Unit,
    onOpenVideos: () -> Unit,
    onOpenTickets: () -> Unit,
    onNewProject: () -> Unit,
    onNewArticle: () -> Unit,
    onNewVideo: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Because
    // of the delegated `by`, each recomposition reads the latest Async value.
    val state by vm.state.collectAsStateWithLifecycle()
    // Null while loading or failed, so the header badge appears only once a HomeFeed has loaded.
    val feed = state.valueOrNull

    // The subtitle depends only on the unread count. For example, unread = 3 gives the digit
    // string from Persian.digits("3") followed by the unread label. With 0, or with no loaded
    // feed, null is passed and no subtitle is given.
    DordaviaScreen(
        "پیکابیت",
        subtitle =
            if (feed != null && feed.unread > 0) {
                Persian.digits(feed.unread.toString()) + " اعلان خوانده\u200cنشده"
            } else {
                null
            },
    ) { padding ->
        when (val current = state) {
            is Async.Loading -> LoadingBox(padding)
            is Async.Failed -> ErrorNotice(current.message, padding) { vm.refresh() }
            is Async.Loaded ->
                HomeContent(
                    current.value,
                    padding,
                    onOpenProject,
                    onOpenProjects,
                    onOpenArticles,
                    onOpenVideos,
                    onOpenTickets,
                    onNewProject,
                    onNewArticle,
                    onNewVideo,
                )
        }
    }
}

/**
 * Lays out the loaded feed in a fixed order. Items are spaced 13.dp apart, and the insets are
 * built by PagePadding from the scaffold padding.
 */
@Composable
private fun HomeContent(
    feed: HomeFeed,
    padding: PaddingValues,
    onOpenProject: (Int) -> Unit,
    onOpenProjects: () -> Unit,
    onOpenArticles: () -> Unit,
    onOpenVideos: () -> Unit,
    onOpenTickets: () -> Unit,
    onNewProject: () -> Unit,
    onNewArticle: () -> Unit,
    onNewVideo: () -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PagePadding(padding),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // The stats grid is always the first item, even when every count is zero.
        item { StatGrid(feed.dashboard) }
        when {
            // This single-branch when acts as an if. When the recent list is empty, both its
            // heading and its rows are left out.
            feed.recent.isNotEmpty() -> {
                item {
                    Text(
                        "پروژه\u200cهای اخیر",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Rows are added by index with no keys, so Compose tracks them by position. Each
                // row's click passes that project's id to onOpenProject.
                items(feed.recent.size) { index ->
                    val project = feed.recent[index]
                    RecentProjectRow(project) { onOpenProject(project.id) }
                }
            }
        }
        item {
            Text(
                "دسترسی سریع",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        item {
            // Each of the three tiles has weight 1f, so they split the row width equally after the
            // 9.dp gaps.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                ActionTile("پروژه جدید", Icons.Default.Code, onNewProject, Modifier.weight(1f))
                ActionTile("مقاله جدید", Icons.Default.Book, onNewArticle, Modifier.weight(1f))
                ActionTile("ویدیو جدید", Icons.Default.MovieCreation, onNewVideo, Modifier.weight(1f))
            }
        }
        item {
            Text(
                "بخش\u200cها",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        item {
            // count is 0 here only to fill the parameter. showCount = false hides the badge, so
            // the value is never displayed.
            LinkRow(
                icon = Icons.Default.Code,
                title = "پروژه\u200cها",
                count = 0,
                accent = 0,
                onClick = onOpenProjects,
                showCount = false,
            )
        }
        item {
            LinkRow(
                icon = Icons.Default.Book,
                title = "مقاله\u200cها",
                count = 0,
                accent = 1,
                onClick = onOpenArticles,
                showCount = false,
            )
        }
        item {
            LinkRow(
                icon = Icons.Default.MovieCreation,
                title = "ویدیوها",
                count = 0,
                accent = 2,
                onClick = onOpenVideos,
                showCount = false,
            )
        }
        // This shows the open tickets from the dashboard. A zero here is still shown, because
        // showCount keeps its default of true.
        item {
            LinkRow(
                icon = Icons.Default.SupportAgent,
                title = "تیکت\u200cها",
                count = feed.dashboard.tickets_open,
                accent = 0,
                onClick = onOpenTickets,
            )
        }
    }
}

/**
 * Builds four (formatted number, label, colour) triples from the Dashboard counts and shows them
 * as a 2×2 grid of StatTiles under a heading. The approved and total counts share the green tint,
 * pending uses the warning text colour, and rejected uses the danger colour.
 */
@Composable
internal fun StatGrid(dashboard: Dashboard) {
    val items =
        listOf(
            Triple(Persian.number(dashboard.projects_total), "همه", DordaviaColors.green),
            Triple(
                Persian.number(dashboard.projects_pending),
                "در انتظار",
                DordaviaColors.warnText,
            ),
            Triple(Persian.number(dashboard.projects_approved), "تأییدشده", DordaviaColors.green),
            Triple(Persian.number(dashboard.projects_rejected), "ردشده", DordaviaColors.danger),
        )

    // The list is laid out in a plain Column, not a lazy one, because there are only four tiles.
    Column {
        Text(
            "پروژه\u200cهای من",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        VerticalGap(14)
        // chunked(2) on the four triples gives [[total, pending], [approved, rejected]], so there
        // are two rows. A 12-unit gap follows every row, including the last. With an odd count,
        // the final row would hold one tile that takes the full width.
        items.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each Triple is destructured into value, label and tint. Weight 1f gives the two
                // tiles in a row equal width.
                row.forEach { (value, label, tint) ->
                    StatTile(value, label, tint, Modifier.weight(1f))
                }
            }
            VerticalGap(12)
        }
    }
}

/**
 * A bordered card showing one number over its label. The modifier comes from StatGrid so that the
 * row weight applies to the Surface itself.
 */
@Composable
private fun StatTile(
    value: String,
    label: String,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = DordaviaShape.card,
        color = DordaviaColors.statPanel,
        border = BorderStroke(1.dp, DordaviaColors.line),
    ) {
        // Surface stacks its children in a Box, so StatBloom fills the card first and the text
        // Column is drawn over it.
        StatBloom(Modifier.fillMaxSize())
        Column(Modifier.padding(horizontal = 16.dp, vertical = 15.dp)) {
            Text(value, color = tint, style = MaterialTheme.typography.headlineMedium)
            // The label is kept to one line with an ellipsis, so long labels don't make one tile
            // taller than its neighbour.
            Text(
                label,
                color = DordaviaColors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One tappable panel per recent project. It shows an icon, the title, a status chip and how long
 * ago the project was created.
 */
@Composable
internal fun RecentProjectRow(project: Project, onClick: () -> Unit) {
    Panel(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Default.Code, null, size = 42.dp)
            // Weight 1f gives the text column all width left after the icon tile, which keeps the
            // arrow pinned to the row's end.
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                // A blank or whitespace-only title is replaced by the fallback label, so the row
                // never shows an empty line.
                Text(
                    project.title.ifBlank { "بدون عنوان" },
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                VerticalGap(7)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip gets both the raw status and its label. How they are turned into
                    // colours and text is decided inside StatusChip.
                    StatusChip(project.status, project.status_label)
                    // The timestamp string is passed to Persian.relative, and the result is shown
                    // as a small secondary line.
                    Text(
                        Persian.relative(project.created_at),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The auto-mirrored arrow flips with the layout direction, so it points toward the
            // reading end in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * A centred icon-over-label tile. The caller's modifier goes to Panel, which is how the weight
 * from the quick-access Row reaches it.
 */
@Composable
internal fun ActionTile(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Panel(modifier, onClick = onClick) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative (null description), so the label text is what accessibility
            // services read.
            IconTile(icon, null, size = 46.dp)
            VerticalGap(12)
            Text(label, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
        }
    }
}

/**
 * A full-width tappable row with a coloured icon tile, a title, an optional count badge and an
 * arrow. accent picks the colour set, and showCount decides whether count is drawn at all.
 */
@Composable
internal fun LinkRow(
    icon: ImageVector,
    title: String,
    count: Int,
    accent: Int,
    onClick: () -> Unit,
    showCount: Boolean = true,
) {
    Panel(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accent index picks the matching entry from shelfAccents, shelfWashes and
            // shelfEdges. All three lists need an entry at every index the callers pass (0 to 2
            // here), or this throws IndexOutOfBoundsException.
            IconTile(
                icon,
                null,
                size = 42.dp,
                tint = shelfAccents[accent],
                background = shelfWashes[accent],
                border = shelfEdges[accent],
            )
            // The title takes the remaining width through weight 1f, which pushes the badge and
            // the arrow to the end of the row.
            Text(
                title,
                modifier = Modifier.weight(1f).padding(start = 14.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            // When showCount is true, the badge is drawn even when count is zero.
            if (showCount) {
                Surface(
                    shape = DordaviaShape.control,
                    color = DordaviaColors.greenWash,
                    border = BorderStroke(1.dp, DordaviaColors.greenEdgeSolid),
                ) {
                    // The count goes through Persian.number before it is shown, the same
                    // formatting StatGrid uses for its values.
                    Text(
                        Persian.number(count),
                        Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = DordaviaColors.green,
                    )
                }
            }
            // The padding before the arrow separates it from either the badge or the title,
            // whichever comes before it.
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                tint = DordaviaColors.muted,
                modifier = Modifier.padding(start = 10.dp).size(18.dp),
            )
        }
    }
}
