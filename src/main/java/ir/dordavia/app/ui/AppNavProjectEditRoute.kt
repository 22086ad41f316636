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
                    // An edit drops its project's old detail with the editor; a new project drops
                    // the editor, matched by the route pattern with its placeholder. Back skips both.
                    popUpTo(if (projectId != null) Routes.projectDetail(id) else Routes.PROJECT_EDIT) { inclusive = true }
                }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
