/*
 * Shows the publications list fixed to the article kind. Opening an item goes to a detail route,
 * creating one goes to an edit route, both with the "article" segment, and back pops the stack.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.ui.publication.PublicationsScreen

internal class PublicationsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The kind and the two "article" route strings are set independently, so changing one
        // requires matching the others.
        val kind = PublicationKind.ARTICLE
        val onOpen = remember(nav) { { id: Int -> nav.navigate(Routes.publicationDetail("article", id)) } }
        val onCreate: () -> Unit = remember(nav) { { nav.navigate(Routes.publicationEdit("article")) } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PublicationsScreen(kind, onOpen, onCreate, onBack)
    }
}
