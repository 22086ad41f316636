/*
 * Turns notification taps into navigation to project, ticket or chat detail routes, each through a
 * lambda remembered against the controller. When messengerEnabled is false, the chat callback is
 * passed as null, so the screen gets no way to open a chat.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.notifications.NotificationsScreen

internal class NotificationsDestination(
    private val nav: NavHostController,
    private val messengerEnabled: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val projectDetail = remember(nav) { { id: Int -> nav.navigate(Routes.projectDetail(id)) } }
        val ticketDetail = remember(nav) { { id: Int -> nav.navigate(Routes.ticketDetail(id)) } }
        // Chat links are only offered while the messenger is enabled
        val chatDetail: ((Int) -> Unit)? = if (messengerEnabled) remember(nav) { { id: Int -> nav.navigate(Routes.chatDetail(id)) } }
                         else null
        // messengerEnabled is a constructor val, so the chat option stays fixed for the life of
        // this destination instance.
        NotificationsScreen(projectDetail, ticketDetail, chatDetail)
    }
}
