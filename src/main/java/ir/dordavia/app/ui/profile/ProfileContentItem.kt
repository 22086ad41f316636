/*
 * Renders the profile card as a single lazy-list item: an avatar summary, an optional error
 * banner, then either a read-only details list or an edit form, and a sign-out control at the
 * bottom. The composable keeps no state of its own. Whether editing is null alone picks the
 * branch, and every user action goes up through a callback. The caller therefore owns the edit
 * buffer and must update editing for typed text to show. The read-only rows read user, while the
 * form reads only editing.
 */
package ir.dordavia.app.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.dordavia.app.data.remote.User
import ir.dordavia.app.ui.components.NoticeBanner
import ir.dordavia.app.ui.components.NoticeTone
import ir.dordavia.app.ui.components.Divider
import ir.dordavia.app.ui.components.Panel
import ir.dordavia.app.ui.components.PrimaryButton
import ir.dordavia.app.ui.components.QuietButton
import ir.dordavia.app.ui.components.VerticalGap
import ir.dordavia.app.ui.projects.FormField
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.theme.DordaviaShape

/**
 * As an extension on LazyItemScope, this can only be called from inside a lazy list's item
 * content.
 */
@Composable
internal fun LazyItemScope.ProfileContentItem(
    user: User,
    avatarBusy: Boolean,
    onPickAvatar: () -> Unit,
    error: String?,
    editing: EditableProfile?,
    onFirstName: (String) -> Unit,
    onLastName: (String) -> Unit,
    onEmail: (String) -> Unit,
    onSave: () -> Unit,
    onCancelEditing: () -> Unit,
    onSignOut: () -> Unit,
    onStartEditing: () -> Unit
) {
    Panel(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(23.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ProfileSummary(user, avatarBusy, onPickAvatar)
            // The 16 dp gap and the banner appear together only when error is non-null. Otherwise
            // the summary is followed directly by the 18 dp gap.
            if (error != null) {
                VerticalGap(16)
                NoticeBanner(error, tone = NoticeTone.Bad)
            }
            VerticalGap(18)
            Divider()
            VerticalGap(18)
            // A null editing means read mode. The form replaces the details only after the caller
            // passes a non-null EditableProfile.
            if (editing == null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Both the title and the button get weight 1f, so each takes half of the row
                    // width.
                    Text(
                        text = "مشخصات",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    QuietButton(
                        text = "ویرایش",
                        onClick = onStartEditing,
                        modifier = Modifier.weight(1f)
                    )
                }
                VerticalGap(6)
                // These rows show the saved User values with dividers between them but none after
                // the last.
                DetailRow("نام", user.first_name)
                Divider()
                DetailRow("نام خانوادگی", user.last_name)
                Divider()
                DetailRow("رایانامه", user.email)
                Divider()
                DetailRow("نام کاربری", user.username)
            } else {
                Text(
                    text = "ویرایش مشخصات",
                    style = MaterialTheme.typography.titleMedium
                )
                VerticalGap(14)
                // The field shows editing.firstName, and each keystroke only goes to onFirstName.
                // The new text appears once the caller supplies an updated editing.
                FormField(
                    value = editing.firstName,
                    onValueChange = onFirstName,
                    label = "نام"
                )
                VerticalGap(12)
                FormField(
                    value = editing.lastName,
                    onValueChange = onLastName,
                    label = "نام خانوادگی"
                )
                VerticalGap(12)
                // As the last field, email gets the email keyboard and the Done action instead of
                // moving on to another field.
                FormField(
                    value = editing.email,
                    onValueChange = onEmail,
                    label = "رایانامه",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done
                )
                VerticalGap(10)
                // The hint says that sending the box empty removes the email. Nothing here checks
                // the value before onSave.
                Text(
                    text = "اگر کادر را خالی بفرستید، رایانامهٔ شما حذف می‌شود.",
                    style = MaterialTheme.typography.labelSmall,
                    color = DordaviaColors.helpText
                )
                VerticalGap(18)
                PrimaryButton(
                    text = "ذخیرهٔ تغییرات",
                    onClick = onSave
                )
                VerticalGap(10)
                // Cancel only calls onCancelEditing. Leaving the form depends on the caller
                // setting editing back to null.
                QuietButton(
                    text = "انصراف",
                    onClick = onCancelEditing
                )
            }
            VerticalGap(20)
            Divider()
            VerticalGap(14)
            // Sign-out sits outside the if/else, so it shows in both modes. It is a full-width
            // clickable Surface with a border and danger-coloured text.
            Surface(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth(),
                shape = DordaviaShape.control,
                color = DordaviaColors.panel,
                contentColor = DordaviaColors.dangerText,
                border = BorderStroke(1.dp, DordaviaColors.line)
            ) {
                Text("خروج")
            }
        }
    }
}
