/*
 * Adapts a navigation back-stack entry into the conversation screen by reading the conversation id
 * from the entry's arguments and giving the screen a remembered callback that pops the back stack.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.chat.ConversationScreen

internal class ConversationDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // When the entry has no arguments bundle, the elvis fallback gives 0; Bundle.getInt also
        // returns 0 when the key is absent.
        val id = backStack.arguments?.getInt("conversationId") ?: 0
        val backToMessages: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ConversationScreen(id, backToMessages)
    }
}
