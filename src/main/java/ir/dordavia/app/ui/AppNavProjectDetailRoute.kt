/*
 * Shows one project's detail for the entry's projectId; the edit action pushes that project's edit
 * route on top, and back pops this entry.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.projects.ProjectDetailScreen

internal class AppNavProjectDetailRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // A missing arguments bundle or a missing key both yield 0, which is passed on unchanged.
        val projectId = backStack.arguments?.getInt("projectId") ?: 0
        ProjectDetailScreen(
            projectId = projectId,
            onEdit = { id: Int -> nav.navigate(Routes.projectEdit(id)) },
            onBack = { nav.popBackStack() },
        )
    }
}
