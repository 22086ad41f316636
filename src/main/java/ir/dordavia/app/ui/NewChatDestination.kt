/*
 * Hosts the new-chat screen with two callbacks: one opens a conversation and one goes back.
 * Opening pops up to the new-chat route inclusively, so backing out of that conversation skips
 * new-chat and lands on the entry that was beneath it.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.chat.NewChatScreen

internal class NewChatDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Replace the new-chat screen with the opened conversation
        val openChat = remember(nav) { { id: Int -> nav.navigate(Routes.chatDetail(id)) { popUpTo(Routes.CHAT_NEW) { inclusive = true } } } }
        // Popping here returns to the entry that opened new-chat.
        val backToMessages: () -> Unit = remember(nav) { { nav.popBackStack() } }
        NewChatScreen(openChat, backToMessages)
    }
}
