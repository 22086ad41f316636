/*
 * Shows the new-ticket form; once a ticket is created it navigates to that ticket's detail route,
 * replacing the form in the back stack.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.tickets.TicketNewScreen

internal class AppNavTicketNewRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        TicketNewScreen(
            onCreated = { ticketId: Int ->
                nav.navigate(Routes.ticketDetail(ticketId)) {
                    // The inclusive pop removes the form itself, so back from the new detail skips
                    // it.
                    popUpTo(Routes.TICKET_NEW) { inclusive = true }
                }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
