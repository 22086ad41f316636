/*
 * Holds the state of the signed-in user's profile screen. The user flow comes straight from the
 * repository; the edit form, the last error message and the avatar-upload flag live here.
 * startEditing copies the user into an EditableProfile, the setters change that copy, and save
 * sends it through updateProfile, closing the form only on success. uploadAvatar is guarded by the
 * busy flag, so only one upload runs at a time.
 */
package ir.dordavia.app.ui.profile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.remote.User
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Profile view, edit form and avatar upload for the signed-in user. */
class ProfileViewModel(app: Application) : AndroidViewModel(app) {

    private val repository: DordaviaRepository = DordaviaApp.container(app)

    /** The signed-in user as the repository holds it. */
    val user: StateFlow<User?> = repository.currentUser

    private val _editing = MutableStateFlow<EditableProfile?>(null)
    /** The edit form's values, or null while the details are shown. */
    val editing: StateFlow<EditableProfile?> = _editing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _avatarBusy = MutableStateFlow(false)
    val avatarBusy: StateFlow<Boolean> = _avatarBusy.asStateFlow()

    init {
        // Asks for the user when the start-up me() didn't load one.
        if (user.value == null) viewModelScope.launch { repository.me() }
    }

    fun startEditing() {
        // With no user yet, whether still loading or signed out, the form stays closed.
        val current = user.value ?: return
        _error.value = null
        _editing.value = EditableProfile(current.first_name, current.last_name, current.email)
    }

    /**
     * update with it?.copy does nothing while no form is open, so a late keystroke after cancel or
     * save can't reopen the form.
     */
    fun setFirstName(value: String) = _editing.update { it?.copy(firstName = value) }
    fun setLastName(value: String) = _editing.update { it?.copy(lastName = value) }
    fun setEmail(value: String) = _editing.update { it?.copy(email = value) }

    fun cancelEditing() {
        _editing.value = null
        _error.value = null
    }

    fun save() {
        val form = _editing.value ?: return
        _error.value = null
        viewModelScope.launch {
            repository.updateProfile(form.firstName, form.lastName, form.email)
                .onSuccess { _editing.value = null }
                .onFailure { _error.value = it.userMessage() }
        }
    }

    fun uploadAvatar(uri: Uri) {
        // A second pick while an upload is in flight is ignored, not queued.
        if (_avatarBusy.value) return
        _avatarBusy.value = true
        _error.value = null
        viewModelScope.launch {
            repository.uploadAvatar(uri).onFailure { _error.value = it.userMessage() }
            // Cleared after success and failure alike, so the picker works again either way.
            _avatarBusy.value = false
        }
    }
}
