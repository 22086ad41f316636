package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.dordavia.app.ui.projects.ProjectEditScreen

internal class AppNavProjectEditRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        val projectId =
            backStack.arguments?.getInt("projectId")?.takeIf { it > 0 }
        ProjectEditScreen(
            existingId = projectId,
            onDone = { id: Int ->
                nav.navigate(Routes.projectDetail(id)) {
                    // Matches the route pattern with its placeholder. Inclusive drops the editor,
                    // so back from the detail skips it.
                    popUpTo("project/edit?projectId={projectId}") { inclusive = true }
                }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
