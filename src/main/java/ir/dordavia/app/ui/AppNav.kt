package ir.dordavia.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ir.dordavia.app.ui.components.Divider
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
    val nav = rememberNavController()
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
            else ir.dordavia.app.ui.auth.AuthScreen { }
        }
    }
}

@Composable
private fun SignedInGraph(nav: NavHostController, messengerEnabled: Boolean, onSignOut: () -> Unit) {
    // A tap on a notification lands here — route there once the graph is composed.
    LaunchedEffect(nav) {
        ir.dordavia.app.push.PendingDestination.path
            .filterNotNull()
            .collect { path ->
                // Messenger destinations only open while the messenger is enabled.
                if (messengerEnabled || !path.startsWith("chat")) nav.navigate(path)
            }
    }

    NavHost(navController = nav, startDestination = "home") {
            composable("home") {
                HomeScreen(
                    onProjectClick = { nav.navigate("project/$it") },
                    onPublicationClick = { kind, id -> nav.navigate("publication/$kind/$id") },
                    onKind = { nav.navigateTab(it) },
                    onKindCreate = { nav.navigate("publication/edit?kind=$it") },
                    onLatestProjects = { nav.navigateTab("projects") },
                    onLatestArticles = { nav.navigateTab("articles") },
                    onLatestVideos = { nav.navigateTab("videos") },
                )
            }
            composable("projects") {
                ProjectsScreen(
                    onProjectClick = { nav.navigate("project/$it") },
                    onCreate = { nav.navigate("project/edit") },
                )
            }
            composable("notifications") {
                NotificationsScreen(
                    messengerEnabled = messengerEnabled,
                    onDeleted = {},
                    onMissingTarget = {
                        nav.navigateTab("notifications")
                    },
                    onOpenDestination = { path ->
                        ir.dordavia.app.push.PendingDestination.set(
                            ir.dordavia.app.push.DeepLink.resolve(path),
                        )
                    },
                )
            }
            composable("messages") {
                MessagesScreen(
                    onConversationClick = { nav.navigate("chat/$it") },
                    onNewClick = { nav.navigate("chat/new") },
                )
            }
            composable(
                "chat/{conversationId}",
                arguments = listOf(navArgument("conversationId") { type = NavType.IntType }),
            ) {
                ChatScreen(onBack = { nav.popBackStack() })
            }
            composable("chat/new") {
                NewChatScreen(
                    onCreated = { id ->
                        // Replace the compose screen with the chat it started.
                        nav.navigate("chat/$id") { popUpTo("chat/new") { inclusive = true } }
                    },
                    onBack = { nav.popBackStack() },
                )
            }
            composable("profile") { ProfileScreen(onSignOut) }
            composable("articles") {
                ArticlesScreen(onArticleClick = { c -> nav.navigate("publication/article/$c") })
            }
            composable("videos") {
                VideosScreen(onVideoClick = { c -> nav.navigate("publication/video/$c") })
            }
            composable(
                "publication/{kind}/{publicationId}",
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType; defaultValue = "article" },
                    navArgument("publicationId") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) {
                PublicationScreen(
                    onArticleClick = { c -> nav.navigate("publication/article/$c") },
                    onVideoClick = { c -> nav.navigate("publication/video/$c") },
                    onTagClick = { slug -> nav.navigate("${slug.kind}?tag=${Uri.encode(slug.slug)}") },
                    onOpenRequests = {
                        nav.navigate("tickets") { popUpTo("notifications") { saveState = true } }
                    },
                    onEdit = { k, id -> nav.navigate("publication/edit?kind=${k.slug}&publicationId=$id") },
                    onDeleted = { nav.popBackStack() },
                )
            }
            composable("tickets") {
                ir.dordavia.app.ui.tickets.TicketsScreen(
                    onTicketClick = { nav.navigate("ticket/$it") },
                    onNewTicket = { nav.navigate("ticket/new") },
                )
            }
            composable(
                "ticket/{ticketId}",
                arguments = listOf(navArgument("ticketId") { type = NavType.IntType }),
            ) {
                ir.dordavia.app.ui.tickets.TicketScreen(
                    onProjectClick = { nav.navigate("project/$it") },
                    onOpenStaff = { nav.navigate("profile") },
                    onBack = { nav.popBackStack() },
                )
            }
            composable("ticket/new") {
                ir.dordavia.app.ui.tickets.NewTicketScreen(
                    onSent = { nav.popBackStack() },
                    onBack = { nav.popBackStack() },
                    onOpenTicket = { id ->
                        nav.navigate("ticket/$id") { popUpTo("tickets") }
                    },
                )
            }
            composable(
                "project/{projectId}",
                arguments = listOf(navArgument("projectId") { type = NavType.IntType }),
            ) {
                ProjectScreen(
                    onManage = { p -> nav.navigate("project/edit?projectId=$p") },
                    onOpenStaff = { nav.navigate("profile") },
                )
            }
            composable(
                "project/edit?projectId={projectId}",
                arguments = listOf(
                    navArgument("projectId") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) {
                EditProjectScreen(onDone = { nav.popBackStack() })
            }
            composable(
                "publication/edit?kind={kind}&publicationId={publicationId}",
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType; defaultValue = "article" },
                    navArgument("publicationId") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) {
                EditPublicationScreen(
                    onTagClick = { slug -> nav.navigate("${slug.kind}?tag=${Uri.encode(slug.slug)}") },
                    onDone = { nav.popBackStack() },
                )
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

internal fun tabIcon(route: String): androidx.compose.ui.graphics.vector.ImageVector = when (route) {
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
                            if (tab == Tab.Messages && messengerUnread > 0) {
                                UnreadBadge(messengerUnread)
                            }
                        }) {
                            Icon(tabIcon(tab.route), contentDescription = stringResource(tab.nameRes))
                        }
                    },
                    label = { Text(stringResource(tab.nameRes)) },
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
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.TopEnd,
    ) {
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.CircleShape,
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
