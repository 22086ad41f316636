/*
 * Draws one recent-project row for the project at a given index in feed.recent, and reports that
 * project's id on click.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeContentRecentProjectsItem(
    private val feed: HomeFeed,
    private val onOpenProject: (Int) -> Unit,
) {
    @Composable
    fun invoke(items: LazyItemScope, index: Int) {
        // The index must be within feed.recent; homeContentLazyList keeps it so by creating
        // exactly feed.recent.size of these items.
        val project = feed.recent[index]
        RecentProjectRow(
            project = project,
            onClick = { onOpenProject(project.id) },
        )
    }
}
