/*
 * Holds the Compose content for the mark-all-read text button, drawn in the theme's primary color
 * with the labelMedium style, as a RowScope lambda so it fits a button's content slot.
 */
package ir.dordavia.app.ui.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NotificationsScreenLabels {
    /** Label of the "mark all read" text button. */
    internal val markAllRead: @Composable RowScope.() -> Unit = {
        Text(
            "خواندن همه",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
