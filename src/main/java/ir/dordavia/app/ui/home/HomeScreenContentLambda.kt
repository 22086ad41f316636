/*
 * Holds the home screen's eight navigation callbacks and its view model. Calling invoke draws
 * HomeScreen again with exactly these values, so what the screen receives depends only on what was
 * captured at construction.
 */
package ir.dordavia.app.ui.home

import androidx.compose.runtime.Composable

/** Re-invokes HomeScreen with the captured arguments. */
class HomeScreenContentLambda(
    val onOpenProject: (Int) -> Unit,
    val onNewProject: () -> Unit,
    val onNewArticle: () -> Unit,
    val onNewVideo: () -> Unit,
    val onOpenProjects: () -> Unit,
    val onOpenArticles: () -> Unit,
    val onOpenVideos: () -> Unit,
    val onOpenTickets: () -> Unit,
    val viewModel: HomeViewModel,
) {
    @Composable
    fun invoke() {
        // The view model is passed as HomeScreen's vm parameter.
        HomeScreen(
            onOpenProject = onOpenProject,
            onNewProject = onNewProject,
            onNewArticle = onNewArticle,
            onNewVideo = onNewVideo,
            onOpenProjects = onOpenProjects,
            onOpenArticles = onOpenArticles,
            onOpenVideos = onOpenVideos,
            onOpenTickets = onOpenTickets,
            vm = viewModel,
        )
    }
}
