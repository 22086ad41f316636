/*
 * Renders a fixed hint paragraph as a lazy list item, in the theme's small label style and
 * onSurfaceVariant color.
 */
package ir.dordavia.app.ui.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TicketNewHintText() {
    // The text is kept as Unicode escapes; edit it as escapes so every character stays exact.
    Text(
        "\u0647\u0631\u0686\u0647 \u062f\u0642\u06cc\u0642\u200c\u062a\u0631 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f\u060c \u067e\u0627\u0633\u062e \u0633\u0631\u06cc\u0639\u200c\u062a\u0631\u06cc \u0645\u06cc\u200c\u06af\u06cc\u0631\u06cc\u062f. \u0627\u06af\u0631 \u062f\u0631\u0628\u0627\u0631\u0647\u0654 \u06cc\u06a9 \u067e\u0631\u0648\u0698\u0647\u0654 \u0645\u0634\u062e\u0635 \u0645\u06cc\u200c\u067e\u0631\u0633\u06cc\u062f\u060c \u0646\u0627\u0645 \u0622\u0646 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
