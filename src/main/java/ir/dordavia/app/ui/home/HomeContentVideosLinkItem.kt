/*
 * Draws the link row to the videos screen, passing count 0 and accent 2, and calling onOpenVideos
 * when tapped.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable

internal class HomeContentVideosLinkItem(private val onOpenVideos: () -> Unit) {
    @Composable
    fun invoke(item: LazyItemScope) {
        LinkRow(Icons.Default.Movie, "ویدیوها", 0, 2, onOpenVideos, false)
    }
}
