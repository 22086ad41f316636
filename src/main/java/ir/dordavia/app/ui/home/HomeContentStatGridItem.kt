/*
 * Draws the dashboard statistics grid from the feed as one list item.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeContentStatGridItem(private val feed: HomeFeed) {
    @Composable
    fun invoke(item: LazyItemScope) {
        StatGrid(feed.dashboard)
    }
}
