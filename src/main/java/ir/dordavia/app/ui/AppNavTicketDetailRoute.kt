/*
 * Shows one ticket for the entry's ticketId, with back popping this entry off the navigation
 * stack.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.tickets.TicketDetailScreen

internal class AppNavTicketDetailRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Without an arguments bundle or key the id is 0, passed on as is.
        val ticketId = backStack.arguments?.getInt("ticketId") ?: 0
        TicketDetailScreen(
            ticketId = ticketId,
            onBack = { nav.popBackStack() },
        )
    }
}
