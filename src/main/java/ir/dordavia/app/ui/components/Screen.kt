/*
 * Provides a screen scaffold that has the app's top bar, an optional floating action and a glow
 * backdrop behind the content, plus a labeled add button. DordaviaScreen forwards the title,
 * subtitle, back handler and bar actions to DordaviaTopBar, then hands the Scaffold's insets to
 * content.
 */
package ir.dordavia.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape

@Composable
fun DordaviaScreen(
  title: String,
  modifier: Modifier = Modifier,
  subtitle: String? = null,
  onBack: (() -> Unit)? = null,
  floatingAction: (@Composable () -> Unit)? = null,
  barActions: @Composable () -> Unit = {},
  content: @Composable (PaddingValues) -> Unit,
) {
  Scaffold(
    modifier = modifier,
    topBar = {
      DordaviaTopBar(
        title,
        subtitle = subtitle,
        onBack = onBack,
        actions = barActions,
      )
    },
    floatingActionButton = { floatingAction?.invoke() },
    containerColor = MaterialTheme.colorScheme.background,
  ) { insets ->
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.TopStart,
    ) {
      // AmbientGlow is drawn first so it sits beneath content, and matchParentSize sizes it to the
      // Box without changing the Box's own measured size.
      AmbientGlow(Modifier.matchParentSize())
      // content gets the insets unchanged and must apply them itself to stay clear of the top bar.
      content(insets)
    }
  }
}

@Composable
fun AddButton(onClick: () -> Unit) {
  Surface(
    onClick = onClick,
    modifier = Modifier,
    shape = DordaviaShape.panel,
    color = MaterialTheme.colorScheme.primary,
    contentColor = DordaviaColors.onGreen,
    shadowElevation = 8.dp,
  ) {
    // The horizontal and vertical padding around the label set the button's size.
    Text("افزودن", Modifier.padding(horizontal = 18.dp, vertical = 12.dp), style = MaterialTheme.typography.labelLarge)
  }
}
