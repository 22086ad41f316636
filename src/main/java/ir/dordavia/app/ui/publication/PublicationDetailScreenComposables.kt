package ir.dordavia.app.ui.publication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.VerticalGap

/**
 * Plain composable with no receiver, so it can fill any slot that takes a composable, such as an
 * icon slot.
 */
@Composable internal fun `PublicationDetailScreen$lambda$1`() { Icon(Icons.Default.Edit, "ویرایش") }

@Composable internal fun `PublicationDetailScreen$lambda$2`() { NoticeBanner("این مطلب هنوز تأیید نشده و فقط برای نویسنده‌اش دیده می‌شود.", tone = NoticeTone.Warn) }

@Composable internal fun `PublicationDetailScreen$lambda$3`() { VerticalGap(6) }

/**
 * Each lambda is held in an object val, so every recomposition gets the same instance. lambda2 and
 * lambda3 take a LazyItemScope receiver and fit only lazy-list item slots.
 */
internal object PublicationDetailScreenComposables {
  val lambda1: @Composable () -> Unit = { `PublicationDetailScreen$lambda$1`() }
  val lambda2: @Composable LazyItemScope.() -> Unit = { `PublicationDetailScreen$lambda$2`() }
  val lambda3: @Composable LazyItemScope.() -> Unit = { `PublicationDetailScreen$lambda$3`() }
}
