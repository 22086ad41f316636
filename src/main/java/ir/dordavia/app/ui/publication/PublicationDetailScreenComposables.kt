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
@Composable internal fun PublicationDetailEditIcon() { Icon(Icons.Default.Edit, "ویرایش") }

@Composable internal fun PublicationDetailUnapprovedNotice() { NoticeBanner("این مطلب هنوز تأیید نشده و فقط برای نویسنده‌اش دیده می‌شود.", tone = NoticeTone.Warn) }

@Composable internal fun PublicationDetailGap() { VerticalGap(6) }

/**
 * Each lambda is held in an object val, so every recomposition gets the same instance.
 * unapprovedNotice and gap take a LazyItemScope receiver and fit only lazy-list item slots.
 */
internal object PublicationDetailScreenComposables {
  val editIcon: @Composable () -> Unit = { PublicationDetailEditIcon() }
  val unapprovedNotice: @Composable LazyItemScope.() -> Unit = { PublicationDetailUnapprovedNotice() }
  val gap: @Composable LazyItemScope.() -> Unit = { PublicationDetailGap() }
}
