/*
 * Draws a link row's count as green label-sized text, with the number formatted by Persian.number,
 * and padded 10dp across and 4dp top and bottom.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.util.Persian

private class LinkRowCountLabel(private val count: Int) {
    @Composable
    fun invoke() {
        Text(
            Persian.number(count),
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = DordaviaColors.green,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
