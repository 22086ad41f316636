/*
 * Shows the signed-in user's profile from `ProfileViewModel`. Four flows (user, editing, error and
 * `avatarBusy`) are collected here and passed down as plain values and callbacks, so
 * `ProfileContent` and its items hold no state of their own. Until the user is loaded, the page
 * shows only a spinner. Picking an image goes through the system photo picker and hands the chosen
 * URI to `uploadAvatar`. The edit, field, save and cancel callbacks are method references into the
 * view model.
 */
package ir.dordavia.app.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.User
import ir.dordavia.app.ui.components.DordaviaScreen
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.components.PagePadding
import ir.dordavia.app.ui.components.QuietButton
import ir.dordavia.app.ui.theme.DordaviaColors

/** The signed-in user's profile; what sign-out does is left to [onSignOut]. */
@Composable
fun ProfileScreen(onSignOut: () -> Unit, vm: ProfileViewModel = viewModel()) {
    // Each flow is collected separately, so a change such as `avatarBusy` during an upload updates
    // only that value.
    val user by vm.user.collectAsStateWithLifecycle()
    val editing by vm.editing.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val avatarBusy by vm.avatarBusy.collectAsStateWithLifecycle()
    // The launcher survives recomposition. A cancelled pick delivers a null URI, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.uploadAvatar(uri)
    }
    // This is remembered per view model, so `ProfileContent` receives the same callback instance
    // on every recomposition until `vm` changes.
    val onStartEditing = remember(vm) { ProfileScreenStartEditing(vm) }
    DordaviaScreen(title = "پروفایل") { padding ->
        val current = user
        // `user` stays null until the view model has loaded it, and the whole page is a spinner
        // until then.
        if (current == null) {
            LoadingBox(padding)
        } else {
            // The picker request asks for images only. The other callbacks are passed by position
            // and must follow `ProfileContent`'s parameter order.
            ProfileContent(
                padding, current, editing, error,
                { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onStartEditing, vm::setFirstName, vm::setLastName, vm::setEmail, vm::save, vm::cancelEditing,
                onSignOut, avatarBusy,
            )
        }
    }
}

/**
 * Places the profile in a `LazyColumn` with a single item and page padding; all of the content
 * comes from `ProfileContentItem`. `ProfileContentItem` takes these arguments in a different order
 * from this function's parameters, so any edit here must match its own parameter list.
 */
@Composable
private fun ProfileContent(
    padding: PaddingValues,
    user: User,
    editing: EditableProfile?,
    error: String?,
    onPickAvatar: () -> Unit,
    onStartEditing: () -> Unit,
    onFirstName: (String) -> Unit,
    onLastName: (String) -> Unit,
    onEmail: (String) -> Unit,
    onSave: () -> Unit,
    onCancelEditing: () -> Unit,
    onSignOut: () -> Unit,
    avatarBusy: Boolean,
) {
    // A lazy list with one item still lets the page scroll when its content is taller than the
    // screen.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding(padding)) {
        item {
            ProfileContentItem(
                user, avatarBusy, onPickAvatar, error, editing, onFirstName, onLastName, onEmail,
                onSave, onCancelEditing, onSignOut, onStartEditing,
            )
        }
    }
}

/** Re-runs [ProfileContent] with the composer that restarts its scope (see ProfileContentRestart). */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "CAST_NEVER_SUCCEEDS")
internal fun recomposeProfileContent(
    padding: PaddingValues,
    user: User,
    editing: EditableProfile?,
    error: String?,
    onPickAvatar: () -> Unit,
    onStartEditing: () -> Unit,
    onFirstName: (String) -> Unit,
    onLastName: (String) -> Unit,
    onEmail: (String) -> Unit,
    onSave: () -> Unit,
    onCancelEditing: () -> Unit,
    onSignOut: () -> Unit,
    avatarBusy: Boolean,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) {
    // `ProfileContent` is wrapped in a composable lambda that captures every argument. The lambda
    // is then called directly with the given `composer` and `changedFlags`, not from a composable
    // call site.
    val content: @Composable () -> Unit = {
        ProfileContent(
            padding, user, editing, error, onPickAvatar, onStartEditing, onFirstName, onLastName,
            onEmail, onSave, onCancelEditing, onSignOut, avatarBusy,
        )
    }
    // A composable lambda is compiled to a (Composer, Int) function.
    (content as (Composer, Int) -> Unit)(composer, changedFlags)
}

/** Avatar (or initials), names and the avatar picker. */
@Composable
internal fun ProfileSummary(user: User, busy: Boolean, onPickAvatar: () -> Unit) {
    // The avatar image, or an initials badge, sits on the start side, and the names fill the rest
    // of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        val round = Modifier.size(64.dp).clip(CircleShape)
        // A null result from `absoluteUrl` switches to the badge drawn from `user.initials`.
        val image = ApiClient.absoluteUrl(user.avatar_url)
        if (image != null) {
            AsyncImage(model = image, contentDescription = "تصویر پروفایل", contentScale = ContentScale.Crop, modifier = round)
        } else {
            Box(round.background(DordaviaColors.profileWell), contentAlignment = Alignment.Center) {
                Text(user.initials, color = DordaviaColors.green, style = MaterialTheme.typography.titleMedium)
            }
        }
        // `weight(1f)` gives the names all the width left after the 64 dp avatar, set 14 dp apart
        // from it.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(user.displayName, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
            // The username shows with an "@" prefix under the display name.
            Text("@${user.username}", style = MaterialTheme.typography.labelMedium, color = DordaviaColors.muted)
        }
    }
    // The avatar button sits below the row, 12 dp down.
    Box(Modifier.padding(top = 12.dp)) {
        // While busy, the label switches to a loading text and the button is disabled, so no
        // second pick can start from it during an upload.
        QuietButton(
            text = if (busy) "در حال بارگذاری…" else "تغییر تصویر",
            onClick = onPickAvatar,
            enabled = !busy,
        )
    }
}

/** A label and its value; a blank value shows a dash. */
@Composable
internal fun DetailRow(label: String, value: String) {
    // Labels take a fixed 110 dp column, so the values line up across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(110.dp), style = MaterialTheme.typography.labelMedium, color = DordaviaColors.muted)
        // Whitespace-only values count as blank and also show the dash.
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}
