/*
 * Shows the ticket list; opening a ticket pushes its detail route, a new ticket pushes the
 * new-ticket form, and back pops the list.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.tickets.TicketsScreen

internal class AppNavTicketsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // These pushes pop nothing, so back from either screen returns to this list.
        TicketsScreen(
            onOpenTicket = { id: Int -> nav.navigate(Routes.ticketDetail(id)) },
            onNewTicket = { nav.navigate(Routes.TICKET_NEW) },
            onBack = { nav.popBackStack() },
        )
    }
}
