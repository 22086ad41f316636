/*
 * Stores every argument of a profile-content call so the call can be made again later. On invoke,
 * the stored values go to recomposeProfileContent together with the Composer and flags received at
 * that moment. Because every field is a val set at construction, each rerun repeats the same
 * values.
 */
package ir.dordavia.app.ui.profile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import ir.dordavia.app.data.remote.User

class ProfileContentRestart(
    val padding: PaddingValues,
    val user: User,
    val editing: EditableProfile?,
    val error: String?,
    val onPickAvatar: () -> Unit,
    val onStartEditing: () -> Unit,
    val onFirstName: (String) -> Unit,
    val onLastName: (String) -> Unit,
    val onEmail: (String) -> Unit,
    val onSave: () -> Unit,
    val onCancelEditing: () -> Unit,
    val onSignOut: () -> Unit,
    val avatarBusy: Boolean,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed and defaults are forwarded unchanged, while changedFlags comes fresh from each
     * invoke.
     */
    override fun invoke(
        composer: Composer,
        changedFlags: Int
    ) {
        recomposeProfileContent(
            padding,
            user,
            editing,
            error,
            onPickAvatar,
            onStartEditing,
            onFirstName,
            onLastName,
            onEmail,
            onSave,
            onCancelEditing,
            onSignOut,
            avatarBusy,
            changed,
            defaults,
            composer,
            changedFlags
        )
    }
}
