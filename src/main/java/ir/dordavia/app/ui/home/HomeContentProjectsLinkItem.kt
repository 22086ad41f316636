/*
 * Draws the link row to the projects screen, passing count 0 and accent 0, and calling
 * onOpenProjects when tapped.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.runtime.Composable

internal class HomeContentProjectsLinkItem(private val onOpenProjects: () -> Unit) {
    @Composable
    fun invoke(item: LazyItemScope) {
        LinkRow(Icons.Default.Code, "پروژه\u200cها", 0, 0, onOpenProjects, false)
    }
}
