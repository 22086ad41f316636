package ir.dordavia.app.ui.auth

/** Which authentication form the screen shows. */
enum class AuthMode { SIGN_IN, REGISTER }
