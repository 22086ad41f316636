/*
 * Inserts a VerticalGap of 20 between items in a lazy list scope.
 */
package ir.dordavia.app.ui.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.dordavia.app.ui.components.VerticalGap

@Composable
internal fun LazyItemScope.TicketNewVerticalGap() {
    VerticalGap(20)
}
