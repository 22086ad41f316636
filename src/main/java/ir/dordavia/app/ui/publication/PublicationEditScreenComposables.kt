package ir.dordavia.app.ui.publication

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.dordavia.app.ui.components.SectionHeading
import ir.dordavia.app.ui.components.VerticalGap

@Composable internal fun PublicationEditVideoHint() { Text("پس از بارگذاری، سرور درستی و قابل‌پخش بودن ویدیو را بررسی می‌کند.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }

@Composable internal fun PublicationEditCoverHeading() { VerticalGap(4); SectionHeading("تصویر نمایشی") }

@Composable internal fun PublicationEditGapBeforeSave() { VerticalGap(20) }

/**
 * Fixed at 18.dp, below Material3's default 24.dp icon size.
 */
@Composable internal fun PublicationEditClearIcon() { Icon(Icons.Default.Close, "برداشتن", modifier = Modifier.size(18.dp)) }

/**
 * clearIcon has no receiver, so it fits an icon slot. The others take a LazyItemScope receiver, so
 * they fit only lazy-list items. Holding them as vals gives recomposition the same instances every
 * time.
 */
internal object PublicationEditScreenComposables {
  val videoHint: @Composable LazyItemScope.() -> Unit = { PublicationEditVideoHint() }
  val coverHeading: @Composable LazyItemScope.() -> Unit = { PublicationEditCoverHeading() }
  val gapBeforeSave: @Composable LazyItemScope.() -> Unit = { PublicationEditGapBeforeSave() }
  val clearIcon: @Composable () -> Unit = { PublicationEditClearIcon() }
}
