/*
 * Shows the profile screen and passes the sign-out callback from the constructor through
 * unchanged; this destination does no navigation of its own.
 */
package ir.dordavia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ir.dordavia.app.ui.profile.ProfileScreen

internal class ProfileDestination(
    private val onSignOut: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ProfileScreen(onSignOut)
    }
}
