package ir.dordavia.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One radius family, six roles: a panel is 14, a card 12, a tile 10,
 * a control 8, a chip 6, status lozenges 5.
 * [top] rounds only the top corners and leaves the bottom ones square.
 */
object DordaviaShape {
    /**
     * top() defaults to the same 14 dp as panel, so change both together to keep them matching.
     */
    val panel = RoundedCornerShape(14.dp)
    val card = RoundedCornerShape(12.dp)
    val tile = RoundedCornerShape(10.dp)
    val control = RoundedCornerShape(8.dp)
    val chip = RoundedCornerShape(6.dp)
    val status = RoundedCornerShape(5.dp)

    /** Top corners only — the bottom corners stay square. */
    fun top(radius: Dp = 14.dp) = RoundedCornerShape(
        topStart = radius, topEnd = radius,
    )
}
