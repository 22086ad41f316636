/*
 * Opens the publication editor from the entry's kind and optional id; back and a successful save
 * both just pop this entry.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.ui.publication.PublicationEditScreen

internal class AppNavPublicationEditRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        val kindRaw = backStack.arguments?.getString("kind")
        // Only exactly "video" gives VIDEO; a missing or any other string gives ARTICLE.
        val kind = if (kindRaw == "video") PublicationKind.VIDEO else PublicationKind.ARTICLE
        // A missing id reads as 0, so takeIf maps it, like any negative id, to null.
        val publicationId = backStack.arguments?.getInt("publicationId")?.takeIf { it > 0 }
        PublicationEditScreen(
            kind = kind,
            publicationId = publicationId,
            onBack = { nav.popBackStack() },
            onSaved = { nav.popBackStack() },
        )
    }
}
