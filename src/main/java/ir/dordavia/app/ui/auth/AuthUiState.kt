/*
 * Holds the authentication form's fields and derives password feedback and submit eligibility from
 * them. passwordProblems feeds canSubmit, so registration stays blocked while any rule fails.
 */
package ir.dordavia.app.ui.auth

import ir.dordavia.app.util.Persian

/** Immutable form state for the authentication screen. */
data class AuthUiState(
    val mode: AuthMode = AuthMode.SIGN_IN,
    val username: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val email: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    /** True once authentication has succeeded. */
    val signedIn: Boolean = false,
) {
    /**
     * Plain-language password strength rules shown during registration.
     */
    val passwordProblems: List<String>
        get() {
            // Sign-in and an empty password report nothing, so hints only appear once a
            // registering user starts typing.
            if (mode != AuthMode.REGISTER || password.isEmpty()) return emptyList()
            val problems = mutableListOf<String>()
            if (password.length < 8) problems += "دست‌کم ${Persian.digits("8")} نویسه باشد"
            if (password.all(Char::isDigit)) problems += "نباید فقط از رقم ساخته شده باشد"
            val name = username.trim()
            // The check uses the trimmed username and ignores case, so username " Ali " with
            // password "myALIpass1" is flagged.
            if (name.isNotEmpty() && password.contains(name, ignoreCase = true)) {
                problems += "نباید شامل نام کاربری شما باشد"
            }
            return problems
        }

    val canSubmit: Boolean
        get() = !busy && username.isNotBlank() && password.isNotBlank() && when (mode) {
            AuthMode.SIGN_IN -> true
            AuthMode.REGISTER -> password == confirmPassword && passwordProblems.isEmpty()
        }
}
