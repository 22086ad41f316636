/*
 * A row of three equal-width tiles, one each for a new project, article or video, built as one
 * home-list item; each tile's click goes straight to the callback given to the constructor.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeContentActionsItem(
    private val onNewProject: () -> Unit,
    private val onNewArticle: () -> Unit,
    private val onNewVideo: () -> Unit,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Tiles are spaced 10dp apart and aligned to the top, so tiles of different heights keep
        // their top edges in line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every tile gets weight 1f, so the row's width minus its two 10dp gaps is split
            // evenly among the three.
            ActionTile(
                label = "پروژه",
                icon = Icons.Default.WorkspacePremium,
                onClick = onNewProject,
                modifier = Modifier.weight(1f),
            )
            ActionTile(
                label = "مقاله",
                icon = Icons.AutoMirrored.Filled.MenuBook,
                onClick = onNewArticle,
                modifier = Modifier.weight(1f),
            )
            ActionTile(
                label = "ویدیو",
                icon = Icons.Default.Movie,
                onClick = onNewVideo,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
