/*
 * Shows the project list and routes its two actions: opening a project pushes its detail route,
 * and a new project pushes the edit route built without an id.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.projects.ProjectsScreen

internal class AppNavProjectsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Neither push pops anything, so back returns here.
        ProjectsScreen(
            onOpenProject = { id: Int -> nav.navigate(Routes.projectDetail(id)) },
            onNewProject = { nav.navigate(Routes.projectEdit()) },
        )
    }
}
