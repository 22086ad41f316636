/*
 * Lays out the home screen's lazy list: the stats grid, an optional recent-projects section, the
 * new-content actions, then four navigation links. The lambda class captures the feed and
 * callbacks and hands them, with the list scope, to homeContentLazyList.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyListScope

/** Builds the home screen's lazy list content from the captured feed and callbacks. */
class HomeScreenLazyListLambda(
    val feed: HomeFeed,
    val onOpenProject: (Int) -> Unit,
    val onNewProject: () -> Unit,
    val onNewArticle: () -> Unit,
    val onNewVideo: () -> Unit,
    val onOpenProjects: () -> Unit,
    val onOpenArticles: () -> Unit,
    val onOpenVideos: () -> Unit,
    val onOpenTickets: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * The receiving scope is passed in explicitly, so the items land in the list that is calling
     * this lambda.
     */
    override fun invoke(scope: LazyListScope) {
        homeContentLazyList(
            feed = feed,
            onOpenProject = onOpenProject,
            onNewProject = onNewProject,
            onNewArticle = onNewArticle,
            onNewVideo = onNewVideo,
            onOpenProjects = onOpenProjects,
            onOpenArticles = onOpenArticles,
            onOpenVideos = onOpenVideos,
            onOpenTickets = onOpenTickets,
            scope = scope,
        )
    }
}

/** The home list from its item pieces; the recent-projects section only when there are any. */
internal fun homeContentLazyList(
    feed: HomeFeed,
    onOpenProject: (Int) -> Unit,
    onNewProject: () -> Unit,
    onNewArticle: () -> Unit,
    onNewVideo: () -> Unit,
    onOpenProjects: () -> Unit,
    onOpenArticles: () -> Unit,
    onOpenVideos: () -> Unit,
    onOpenTickets: () -> Unit,
    scope: LazyListScope,
) = with(scope) {
    // Items are added in order and have no keys, so their positions decide the order on screen.
    item { HomeContentStatGridItem(feed).invoke(this) }
    // With three recent projects the list has 12 items (1 + 1 + 3 + 1 + 1 + 1 + 4); with none it
    // has 8, and neither the heading nor any rows appear.
    if (feed.recent.isNotEmpty()) {
        item(content = recentProjectsHeading)
        // The index it runs from 0 to size minus 1, which is the range
        // HomeContentRecentProjectsItem indexes feed.recent with.
        items(feed.recent.size) { HomeContentRecentProjectsItem(feed, onOpenProject).invoke(this, it) }
    }
    item(content = actionsHeading)
    // A new holder object is built each time an item is composed, so the callbacks it sees are the
    // ones captured by this call.
    item { HomeContentActionsItem(onNewProject, onNewArticle, onNewVideo).invoke(this) }
    item(content = linksHeading)
    // The four link rows follow the links heading in a fixed order: projects, articles, videos,
    // tickets.
    item { HomeContentProjectsLinkItem(onOpenProjects).invoke(this) }
    item { HomeContentArticlesLinkItem(onOpenArticles).invoke(this) }
    item { HomeContentVideosLinkItem(onOpenVideos).invoke(this) }
    item { HomeContentTicketsLinkItem(feed, onOpenTickets).invoke(this) }
}
