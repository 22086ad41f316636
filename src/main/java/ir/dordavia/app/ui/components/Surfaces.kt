/*
 * Draws the app's shared decorative surfaces: bordered panels, icon plates, an unread edge rule,
 * cover placeholders, background glows, a bloom band, hairline dividers and section headings. Most
 * pieces take their colors from DordaviaColors or the Material theme and their corner shapes from
 * DordaviaShape. Panel and CoverPlaceholder turn a radius into a shape through shapeFor. The glow
 * pieces paint radial gradients on a Canvas or in drawBehind, with positions given as fractions of
 * the drawn size.
 */
package ir.dordavia.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape
import ir.dordavia.app.ui.theme.hairlineWidth
import ir.dordavia.app.ui.theme.Motion

/**
 * Card surface with a hairline border; clickable only when onClick is given.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = MaterialTheme.colorScheme.outline,
    radius: Dp = 12.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val shape = shapeFor(radius)
    // The border goes on the caller's modifier with the same shape as the Surface, so the outline
    // follows the rounded corners.
    val bordered = modifier.border(width = hairlineWidth, color = borderColor, shape = shape)
    // Two Surface calls are needed because the clickable overload takes onClick as a required
    // argument.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = bordered,
            shape = shape,
            color = containerColor,
            content = content,
        )
    } else {
        Surface(
            modifier = bordered,
            shape = shape,
            color = containerColor,
            content = content,
        )
    }
}

/**
 * Maps an exact radius to a theme shape; any unlisted value, such as the 12.dp default of Panel or
 * 7.dp, falls to DordaviaShape.card.
 */
fun shapeFor(radius: Dp): Shape = when (radius) {
    6.dp -> DordaviaShape.chip
    5.dp -> DordaviaShape.status
    8.dp -> DordaviaShape.control
    10.dp -> DordaviaShape.tile
    14.dp -> DordaviaShape.panel
    else -> DordaviaShape.card
}

/**
 * A softly-radiused square plate carrying [icon], tinted by [tint].
 */
@Composable
fun IconTile(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    background: Color = DordaviaColors.greenWash,
    border: Color = DordaviaColors.greenEdge,
) {
    // The clip comes before the background, so the fill stays inside the tile shape, and the
    // border is then drawn on the same shape.
    Box(
        modifier = modifier
            .size(size)
            .clip(DordaviaShape.tile)
            .background(background)
            .border(hairlineWidth, border, DordaviaShape.tile),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(size * 0.46f),
        )
    }
}

/**
 * A rule of [width] drawn along the left edge, shown only when [visible].
 */
@Composable
fun UnreadRule(
    visible: Boolean,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    width: Dp = 4.dp,
) {
    // When not visible, nothing is emitted and the composable takes no space.
    if (!visible) return
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(DordaviaShape.card)
            .drawBehind {
                // Keeps the full height and swaps in the rule width, so 4.dp at density 2 gives an
                // 8px-wide bar.
                drawRect(color = color, size = size.copy(width = width.toPx()))
            },
    )
}

/** Placeholder cover: a radial glow from the upper right behind a centered icon. */
@Composable
fun CoverPlaceholder(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    radius: Dp = 12.dp,
) {
    Box(
        modifier = modifier
            .clip(shapeFor(radius))
            .drawBehind {
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(DordaviaColors.coverGlow, DordaviaColors.coverFade),
                        center = Offset(size.width * 0.86f, size.height * 0.1f),
                        radius = size.maxDimension * 0.95f,
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = DordaviaColors.coverGlyph,
            modifier = Modifier.size(46.dp),
        )
    }
}

/**
 * Two soft radial glows, one from the top right and one at the lower left;
 * slightly dimmed when motion is disabled.
 */
@Composable
fun AmbientGlow(modifier: Modifier = Modifier) {
    val still = !Motion.enabled
    // Dimming multiplies every stop alpha, so the 0.21 green becomes about 0.18 when motion is
    // off.
    val a = if (still) 0.85f else 1f
    Canvas(modifier) {
        // The circle uses the same centre and radius as its gradient, so the gradient reaches its
        // transparent end at the circle's edge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    DordaviaColors.green.copy(alpha = 0.21f * a),
                    DordaviaColors.cyan.copy(alpha = 0.06f * a),
                    Color.Transparent,
                ),
                center = Offset(size.width * 0.86f, size.height * 0.02f),
                radius = size.minDimension * 1.15f,
            ),
            radius = size.minDimension * 1.15f,
            center = Offset(size.width * 0.86f, size.height * 0.02f),
        )
        // The lower-left glow uses 80% of the first radius, 0.92 times the smaller side.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(DordaviaColors.cyan.copy(alpha = 0.13f * a), Color.Transparent),
                center = Offset(size.width * 0.08f, size.height * 0.74f),
                radius = size.minDimension * 1.15f * 0.8f,
            ),
            radius = size.minDimension * 1.15f * 0.8f,
            center = Offset(size.width * 0.08f, size.height * 0.74f),
        )
    }
}

/**
 * Paints a 120dp-tall radial band placed relative to the canvas height.
 */
@Composable
fun StatBloom(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val bloomH = 120.dp.toPx()
        // The band ends at 1.7 times the canvas height; with height 100px and density 2 (bloomH
        // 240px), top is 170 − 240 = −70, so it spans −70 to 170.
        val top = size.height + size.height * 0.7f - bloomH
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(DordaviaColors.glowEdge, Color.Transparent),
                center = Offset(size.width * 0.675f, top + bloomH / 2f),
                radius = kotlin.math.hypot(size.width * 0.425f, bloomH / 2f) * 0.66f,
            ),
            topLeft = Offset(0f, top),
            size = Size(size.width, bloomH),
        )
    }
}

@Composable
fun Divider(
    modifier: Modifier = Modifier,
    color: Color = DordaviaColors.lineSoft,
) {
    // A full-width bar one hairline tall, filled with the given color.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(hairlineWidth)
            .background(color),
    )
}

/** Section heading with an optional trailing action. */
@Composable
fun SectionHeading(
    title: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // SpaceBetween pushes the action to the trailing edge; with no action, the title sits
        // alone at the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            action?.invoke()
        }
        // short accent bar under the heading
        Box(
            modifier = Modifier
                .padding(top = 9.dp)
                .size(width = 32.dp, height = 2.dp)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}
