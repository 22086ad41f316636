/*
 * Shared Compose building blocks for the app's screens: a top bar, full-screen loading, error and
 * empty states, tone-coloured banners, primary and quiet buttons, single- and multi-line fields,
 * status and neutral tags, a filter chip row, and content-padding helpers. Colours come from
 * `DordaviaColors` and the Material theme, and shapes from `DordaviaShape`, so screens built from
 * these share one look. `LoadingBox` and `ErrorNotice` take the scaffold padding directly and
 * centre within what is left. `EmptyNotice` fills its box too, but expects the padding through its
 * modifier. `PagePadding` and `ListPadding` add fixed side margins to the scaffold's vertical
 * insets.
 */
package ir.dordavia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape
import ir.dordavia.app.ui.theme.hairlineWidth
import ir.dordavia.app.ui.theme.statusChip

/** App bar: back arrow when [onBack] is given, title over an optional subtitle, trailing actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DordaviaTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    // The container uses the theme background colour, so the bar blends into the page. The title
    // is limited to one line.
    TopAppBar(
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                // With no subtitle, no second line is composed and the title sits alone.
                subtitle?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = DordaviaColors.muted) }
            }
        },
        navigationIcon = {
            onBack?.let { IconButton(onClick = it) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت") } }
        },
        actions = { actions() },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** A centred spinner with an optional line of text under it. */
@Composable
fun LoadingBox(padding: PaddingValues = PaddingValues(0.dp), modifier: Modifier = Modifier, text: String? = null) {
    // `fillMaxSize` comes before `padding`, so the spinner centres in the space left after the
    // scaffold insets.
    Box(modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary, strokeWidth = 3.dp)
            // The 14 dp gap is added only with the text, so a bare spinner stays exactly centred.
            text?.let {
                VerticalGap(14)
                Text(it, style = MaterialTheme.typography.labelMedium, color = DordaviaColors.muted)
            }
        }
    }
}

/** A failure message with a retry button. */
@Composable
fun ErrorNotice(message: String, padding: PaddingValues = PaddingValues(0.dp), modifier: Modifier = Modifier, onRetry: () -> Unit) {
    // This uses the same fill-then-pad box as `LoadingBox`, so the message centres in the same
    // area the spinner did.
    Box(modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = DordaviaColors.dangerText, textAlign = TextAlign.Center)
            VerticalGap(16)
            // `QuietButton` always fills its width, so the retry button spans the column inside
            // its 28 dp padding.
            QuietButton("تلاش دوباره", onRetry)
        }
    }
}

/** A one-message banner coloured by its [tone]. */
@Composable
fun NoticeBanner(message: String, modifier: Modifier = Modifier, tone: NoticeTone = NoticeTone.Neutral) {
    // Each tone picks a (fill, edge, ink) triple. `Bad` reuses the rejected-status fill and draws
    // its edge in the danger colour at 40% alpha.
    val (fill, edge, ink) = when (tone) {
        NoticeTone.Neutral -> Triple(DordaviaColors.note, DordaviaColors.line, DordaviaColors.text)
        NoticeTone.Good -> Triple(DordaviaColors.noticeGoodBg, DordaviaColors.noticeGoodEdge, DordaviaColors.noticeGoodInk)
        NoticeTone.Warn -> Triple(DordaviaColors.warnPanel, DordaviaColors.warnEdge, DordaviaColors.warnText)
        NoticeTone.Bad -> Triple(DordaviaColors.statusRejectedBg, DordaviaColors.danger.copy(alpha = 0.4f), DordaviaColors.dangerText)
    }
    // The banner always fills the available width, with the 10 dp corner radius passed to `Panel`.
    Panel(modifier.fillMaxWidth(), containerColor = fill, borderColor = edge, radius = 10.dp) {
        Text(message, Modifier.padding(horizontal = 14.dp, vertical = 11.dp), style = MaterialTheme.typography.bodySmall, color = ink)
    }
}

/** An empty list's notice; the action button shows only with both [actionText] and [onAction]. */
@Composable
fun EmptyNotice(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Unlike `LoadingBox` and `ErrorNotice`, this has no padding parameter, so callers add the
    // scaffold padding through `modifier`, as `MessagesScreen` does.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // With no icon, its 16 dp gap is dropped as well, so the title starts the column.
            icon?.let { IconTile(it, contentDescription = null); VerticalGap(16) }
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
            VerticalGap(6)
            Text(body, style = MaterialTheme.typography.bodySmall, color = DordaviaColors.muted, textAlign = TextAlign.Center)
            if (actionText != null && onAction != null) {
                VerticalGap(20)
                PrimaryButton(actionText, onAction)
            }
        }
    }
}

/** The filled green button; [loading] adds a spinner, [enabled] alone decides whether it takes taps. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    // The button has a fixed 50 dp height and fills the width. When disabled, its colours swap to
    // `surfaceHigh` and `textFaint`.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = enabled,
        shape = DordaviaShape.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = DordaviaColors.onGreen,
            disabledContainerColor = DordaviaColors.surfaceHigh,
            disabledContentColor = DordaviaColors.textFaint,
        ),
    ) {
        // The spinner draws in `LocalContentColor`, so it matches the label's colour whether the
        // button is enabled or disabled.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** The outlined secondary button. */
@Composable
fun QuietButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The button is 46 dp tall. It keeps the theme's outline border for the current enabled state,
    // narrowed to `hairlineWidth`.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(46.dp),
        enabled = enabled,
        shape = DordaviaShape.control,
        border = ButtonDefaults.outlinedButtonBorder(enabled).copy(width = hairlineWidth),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Shared by `DordaviaField` and `DordaviaTextArea`. The container is `fieldWell` in every state,
 * so focus changes only the border, from `fieldEdge` to the primary colour.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = DordaviaColors.fieldWell,
    unfocusedContainerColor = DordaviaColors.fieldWell,
    disabledContainerColor = DordaviaColors.fieldWell,
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = DordaviaColors.fieldEdge,
)

/** A single-line text field with a floating [label]. */
@Composable
fun DordaviaField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isError: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // `imeAction` defaults to Next, and no keyboard actions are set, so the key keeps its platform
    // behaviour, such as moving focus on Next.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = trailingIcon,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        singleLine = true,
        shape = DordaviaShape.control,
        colors = fieldColors(),
    )
}

/** A multi-line text field; [onImeAction], when given, runs on the keyboard's action key. */
@Composable
fun DordaviaTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    minLines: Int = 3,
    maxLines: Int = Int.MAX_VALUE,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
) {
    // This uses a placeholder in the faint text colour rather than a floating label, and unlike
    // `DordaviaField` it can be disabled.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = { Text(placeholder, color = DordaviaColors.textFaint) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
        minLines = minLines,
        maxLines = maxLines,
        shape = DordaviaShape.control,
        colors = fieldColors(),
    )
}

/** [height] dp of empty space. */
@Composable
fun VerticalGap(height: Int) {
    Spacer(Modifier.height(height.dp))
}

/** A status lozenge in the [statusChip] palette; a blank [label] shows the raw status. */
@Composable
fun StatusChip(status: String, label: String) {
    // `statusChip` returns its colours in (ink, fill, edge) order, and this destructuring relies
    // on that order. Swapping the names would paint the text in the fill colour.
    val (ink, fill, edge) = statusChip(status)
    // The modifier clips and fills the status shape first, then draws the hairline border on the
    // same shape, then pads the text inside it.
    Text(
        label.ifBlank { status },
        modifier = Modifier.clip(DordaviaShape.status).background(fill)
            .border(hairlineWidth, edge, DordaviaShape.status).padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = ink,
    )
}

/** A small neutral tag. */
@Composable
fun Tag(text: String) {
    // This uses the same pill layout as `StatusChip`, but in fixed chip colours and the muted text
    // colour, on a single line.
    Text(
        text,
        modifier = Modifier.clip(DordaviaShape.chip).background(DordaviaColors.chip)
            .border(hairlineWidth, DordaviaColors.chipEdge, DordaviaShape.chip).padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = DordaviaColors.muted,
        maxLines = 1,
    )
}

/** One chip per (label, selected) pair; a tap reports the chip's index. */
@Composable
fun ChipRow(labels: List<Pair<String, Boolean>>, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The `Row` does not scroll, so all chips are laid out on one line.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // `onSelect` receives the pair's position in `labels`. The selected flag comes only from
        // the caller, so a tap changes nothing visible until the caller passes updated pairs.
        labels.forEachIndexed { i, (label, selected) ->
            FilterChip(
                selected = selected,
                onClick = { onSelect(i) },
                label = { Text(label) },
                shape = DordaviaShape.chip,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = DordaviaColors.chip,
                    labelColor = DordaviaColors.muted,
                    selectedContainerColor = DordaviaColors.greenWash,
                    selectedLabelColor = DordaviaColors.green,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = selected,
                    borderColor = DordaviaColors.chipEdge,
                    selectedBorderColor = DordaviaColors.greenEdge,
                ),
            )
        }
    }
}

/** A page's content padding: the scaffold insets plus the page margins. */
fun PagePadding(padding: PaddingValues): PaddingValues = PaddingValues(
    start = 18.dp,
    top = padding.calculateTopPadding() + 6.dp,
    end = 18.dp,
    bottom = padding.calculateBottomPadding() + 28.dp,
)

/** A list's content padding under a header that already cleared the top inset ([TopInset]). */
fun PaddingValues.ListPadding(): PaddingValues =
    PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = calculateBottomPadding() + 18.dp)

/** The scaffold's top inset. */
fun PaddingValues.TopInset(): Dp = calculateTopPadding()
