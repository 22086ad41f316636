package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.push.DeepLink
import ir.dordavia.app.push.PendingDestination
import ir.dordavia.app.ui.auth.AuthScreen
import ir.dordavia.app.ui.components.Divider
import ir.dordavia.app.ui.home.HomeScreen
import ir.dordavia.app.ui.publication.PublicationDetailScreen
import ir.dordavia.app.ui.publication.PublicationsScreen
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian
import kotlinx.coroutines.flow.filterNotNull

@Composable
fun DordaviaRoot(
    signedIn: Boolean,
    messengerEnabled: Boolean,
    messengerUnread: Int,
    onSignOut: () -> Unit,
) {
    // A new controller for each session, so no screen or view model of the last account stays.
    val nav = key(signedIn) { rememberNavController() }
    val entry by nav.currentBackStackEntryAsState()
    val onTab = Tab.entries.any { it.route == entry?.destination?.route }

    Scaffold(
        bottomBar = {
            // The tab bar only exists for a signed-in user on a tab screen, and it
            // fades in and out rather than popping hard.
            AnimatedVisibility(
                visible = signedIn && onTab,
                enter = fadeIn(tween(120)),
                exit = fadeOut(tween(120)),
            ) {
                BottomBar(nav, entry?.destination?.route, messengerEnabled, messengerUnread)
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
        ) {
            // Signed out, landing is the sign-in screen: no tabs, just the page.
            // Signed in, the graph.
            if (signedIn) SignedInGraph(nav, messengerEnabled, onSignOut)
            else AuthScreen { }
        }
    }
}

@Composable
private fun SignedInGraph(nav: NavHostController, messengerEnabled: Boolean, onSignOut: () -> Unit) {
    // A tap on a notification lands here — route there once the graph is composed.
    LaunchedEffect(nav, messengerEnabled) {
        PendingDestination.path
            .filterNotNull()
            .collect { path ->
                val route = DeepLink.resolve(path)
                // Messenger destinations only open while the messenger is enabled; until then they wait.
                if (route != null && !messengerEnabled && route.startsWith("chat")) return@collect
                PendingDestination.consume()
                if (route != null) nav.navigate(route)
            }
    }

    NavHost(navController = nav, startDestination = Routes.HOME) {
            composable(Routes.HOME) {
                HomeScreen(
                    onOpenProject = { nav.navigate(Routes.projectDetail(it)) },
                    onOpenProjects = { nav.navigateTab(Routes.PROJECTS) },
                    onOpenArticles = { nav.navigate(Routes.ARTICLES) },
                    onOpenVideos = { nav.navigate(Routes.VIDEOS) },
                    onOpenTickets = { nav.navigate(Routes.TICKETS) },
                    onNewProject = { nav.navigate(Routes.projectEdit()) },
                    onNewArticle = { nav.navigate(Routes.publicationEdit("article")) },
                    onNewVideo = { nav.navigate(Routes.publicationEdit("video")) },
                )
            }
            composable(Routes.PROJECTS) {
                AppNavProjectsRoute(nav)(this, it)
            }
            composable(Routes.NOTIFICATIONS) {
                NotificationsDestination(nav, messengerEnabled)(this, it)
            }
            composable(Routes.MESSAGES) {
                MessagesDestination(nav)(this, it)
            }
            composable(
                Routes.CHAT_DETAIL,
                arguments = listOf(navArgument("conversationId") { type = NavType.IntType }),
            ) {
                ConversationDestination(nav)(this, it)
            }
            composable(Routes.CHAT_NEW) {
                NewChatDestination(nav)(this, it)
            }
            composable(Routes.PROFILE) { ProfileDestination(onSignOut)(this, it) }
            composable(Routes.ARTICLES) {
                PublicationsDestination(nav)(this, it)
            }
            composable(Routes.VIDEOS) {
                PublicationsScreen(
                    PublicationKind.VIDEO,
                    onOpen = { id -> nav.navigate(Routes.publicationDetail("video", id)) },
                    onCreate = { nav.navigate(Routes.publicationEdit("video")) },
                    onBack = { nav.popBackStack() },
                )
            }
            composable(
                Routes.PUBLICATION_DETAIL,
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType; defaultValue = "article" },
                    navArgument("publicationId") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) {
                // Any kind other than "video" is an article, as in the edit route.
                val kind = if (it.arguments?.getString("kind") == "video") PublicationKind.VIDEO else PublicationKind.ARTICLE
                PublicationDetailScreen(
                    kind = kind,
                    publicationId = it.arguments?.getInt("publicationId") ?: 0,
                    onEdit = { id -> nav.navigate(Routes.publicationEdit(kind.name.lowercase(), id)) },
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.TICKETS) {
                AppNavTicketsRoute(nav)(this, it)
            }
            composable(
                Routes.TICKET_DETAIL,
                arguments = listOf(navArgument("ticketId") { type = NavType.IntType }),
            ) {
                AppNavTicketDetailRoute(nav)(this, it)
            }
            composable(Routes.TICKET_NEW) {
                AppNavTicketNewRoute(nav)(this, it)
            }
            composable(
                Routes.PROJECT_DETAIL,
                arguments = listOf(navArgument("projectId") { type = NavType.IntType }),
            ) {
                AppNavProjectDetailRoute(nav)(this, it)
            }
            composable(
                Routes.PROJECT_EDIT,
                arguments = listOf(
                    navArgument("projectId") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) {
                AppNavProjectEditRoute(nav)(this, it)
            }
            composable(
                Routes.PUBLICATION_EDIT,
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType; defaultValue = "article" },
                    navArgument("publicationId") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) {
                AppNavPublicationEditRoute(nav)(this, it)
            }
        }
}

/** Switches to a tab, keeping one saved stack per tab. */
internal fun NavHostController.navigateTab(route: String) {
    navigate(route) {
        // Pop back to the start destination, saving the left tab's state.
        popUpTo(graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

internal fun tabIcon(route: String): ImageVector = when (route) {
    "home" -> Icons.Default.Home
    "projects" -> Icons.Default.WorkOutline
    "notifications" -> Icons.Default.Notifications
    "messages" -> Icons.AutoMirrored.Filled.Chat
    else -> Icons.Default.Person
}

/** Top hairline + a plain `bg` navigation bar. */
@Composable
internal fun BottomBar(
    nav: NavHostController,
    currentRoute: String?,
    messengerEnabled: Boolean,
    messengerUnread: Int,
) {
    // Tabs that need a grant show only when the messenger is enabled.
    val visible = Tab.entries.filter { !it.needsGrant || messengerEnabled }

    Column {
        Divider(color = DordaviaColors.line)
        NavigationBar(
            containerColor = DordaviaColors.bg,
            contentColor = DordaviaColors.muted,
        ) {
            visible.forEach { tab ->
                val selected = currentRoute == tab.route
                NavigationBarItem(
                    selected = selected,
                    onClick = { if (!selected) nav.navigateTab(tab.route) },
                    icon = {
                        BadgedBox(badge = {
                            if (tab == Tab.MESSAGES && messengerUnread > 0) {
                                UnreadBadge(messengerUnread)
                            }
                        }) {
                            Icon(tabIcon(tab.route), contentDescription = tab.label)
                        }
                    },
                    label = { Text(tab.label) },
                    // The active tab is green — icon and label — on a green-wash
                    // indicator.
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = DordaviaColors.green,
                        selectedTextColor = DordaviaColors.green,
                        indicatorColor = DordaviaColors.greenWash,
                        unselectedIconColor = DordaviaColors.muted,
                        unselectedTextColor = DordaviaColors.muted,
                    ),
                )
            }
        }
    }
}

/** An unread count as a round danger-colored badge, capped at 99+. */
@Composable
internal fun UnreadBadge(count: Int) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopEnd,
    ) {
        Surface(
            shape = CircleShape,
            color = DordaviaColors.danger,
            contentColor = DordaviaColors.bg,
        ) {
            Text(
                if (count > 99) Persian.digits("99") + "+" else Persian.number(count),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
