/*
 * Holds the auth form in one StateFlow of `AuthUiState`. The setters copy one field at a time.
 * `submit` launches `login` or `register` in `viewModelScope` and folds the Result back into the
 * state, either as `signedIn` or as a user-facing error message.
 */
package ir.dordavia.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.ui.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives AuthScreen: signs in or registers through the repository. */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val repository: DordaviaRepository = DordaviaApp.container(app)

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Editing the username, password, confirmation or mode clears any error shown; the name and
     * email setters leave it in place.
     */
    fun setUsername(value: String) = _state.update { it.copy(username = value, error = null) }
    fun setPassword(value: String) = _state.update { it.copy(password = value, error = null) }
    fun setConfirmPassword(value: String) = _state.update { it.copy(confirmPassword = value, error = null) }
    fun setFirstName(value: String) = _state.update { it.copy(firstName = value) }
    fun setLastName(value: String) = _state.update { it.copy(lastName = value) }
    fun setEmail(value: String) = _state.update { it.copy(email = value) }
    fun setMode(mode: AuthMode) = _state.update { it.copy(mode = mode, error = null) }

    fun submit() {
        // The snapshot taken here is what gets sent, so typing during the request does not change
        // the submitted values.
        val current = _state.value
        // `canSubmit` is checked on the snapshot, and when it is false nothing changes. `busy` is
        // set before the launch, so the form shows progress immediately.
        if (!current.canSubmit) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // The mode is also read from the snapshot. `SIGN_IN` sends only the username and
            // password, while `REGISTER` also sends the email and the names.
            val result = when (current.mode) {
                AuthMode.SIGN_IN -> repository.login(current.username, current.password)
                AuthMode.REGISTER -> repository.register(
                    current.username, current.password, current.email, current.firstName, current.lastName,
                )
            }
            // Once signed in, the typed passwords are dropped, so a later sign-in form starts without them.
            result
                .onSuccess { _state.update { it.copy(busy = false, signedIn = true, password = "", confirmPassword = "") } }
                .onFailure { error -> _state.update { it.copy(busy = false, error = error.userMessage()) } }
        }
    }
}
