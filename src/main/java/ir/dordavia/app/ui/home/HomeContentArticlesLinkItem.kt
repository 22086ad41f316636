/*
 * Draws the home list's link row to the articles screen, passing count 0 and accent 1, and calling
 * onOpenArticles when tapped.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.runtime.Composable

internal class HomeContentArticlesLinkItem(private val onOpenArticles: () -> Unit) {
    @Composable
    fun invoke(item: LazyItemScope) {
        LinkRow(Icons.AutoMirrored.Filled.MenuBook, "مقاله\u200cها", 0, 1, onOpenArticles, false)
    }
}
