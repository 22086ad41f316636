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
        // The bare 0 compiles only because every argument before it sits in its own position; the
        // omitted last argument takes LinkRow's default.
        LinkRow(
            icon = Icons.Default.ConfirmationNumber,
            title = "تیکت\u200cهای پشتیبانی",
            count = feed.dashboard.tickets_open,
            0,
            onClick = onOpenTickets,
        )
    }
}
