package ir.dordavia.app.ui.theme

import androidx.compose.ui.unit.dp

/** Width of a single hairline border. */
val hairlineWidth = 1.dp

/** Focused-input glow size. */
val focusGlow = 8.dp
