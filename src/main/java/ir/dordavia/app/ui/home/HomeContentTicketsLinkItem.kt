/*
 * Draws the support-tickets link row, whose count comes from the feed's open-ticket figure, so it
 * follows the dashboard data the feed carries.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.runtime.Composable

internal class HomeContentTicketsLinkItem(
    private val feed: HomeFeed,
    private val onOpenTickets: () -> Unit,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The omitted last argument takes LinkRow's default, so the count is shown.
        LinkRow(
            icon = Icons.Default.ConfirmationNumber,
            title = "تیکت\u200cهای پشتیبانی",
            count = feed.dashboard.tickets_open,
            accent = 0,
            onClick = onOpenTickets,
        )
    }
}
