/*
 * Connects the messages list screen to navigation. Picking a conversation navigates to its detail
 * route by id, and starting a chat navigates to the new-chat route.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.chat.MessagesScreen

internal class MessagesDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Because remember is keyed on nav, these lambdas keep the same instances across
        // recompositions until the controller changes.
        val chatDetail = remember(nav) { { id: Int -> nav.navigate(Routes.chatDetail(id)) } }
        val newChat: () -> Unit = remember(nav) { { nav.navigate(Routes.CHAT_NEW) } }
        MessagesScreen(chatDetail, newChat)
    }
}
