/*
 * Keeps the session tokens in private SharedPreferences and publishes two flows. `hasSession` is
 * raised by `save` and lowered by `clear`, and `warmUp` also raises it when a refresh token is
 * already stored. `ready` flips to true once `warmUp` has run. `hasSession` starts false, so it
 * only reflects the stored tokens after `warmUp`. `rotate` replaces tokens without touching either
 * flow.
 */
package ir.dordavia.app.data.remote

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The access and refresh tokens, kept in SharedPreferences so they outlive the process.
 * A session exists while a refresh token is held.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _hasSession = MutableStateFlow(false)
    val hasSession: StateFlow<Boolean> = _hasSession.asStateFlow()

    /** False until [warmUp] has read the stored tokens. */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    fun access(): String? = prefs.getString(KEY_ACCESS, null)

    fun refresh(): String? = prefs.getString(KEY_REFRESH, null)

    /** Raises the session when a refresh token is stored, then marks the tokens ready. */
    fun warmUp() {
        // This only ever raises the flag and never lowers it, so a session set by an earlier
        // `save` stays.
        if (refresh() != null) _hasSession.value = true
        _ready.value = true
    }

    fun save(access: String, refresh: String) {
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).apply()
        _hasSession.value = true
    }

    /** A null [refresh] keeps the stored refresh token. */
    fun rotate(access: String, refresh: String?) {
        // `apply` writes to disk in the background, but SharedPreferences updates its in-memory
        // values at once, so `access()` returns the new token right after this.
        val edit = prefs.edit().putString(KEY_ACCESS, access)
        if (refresh != null) edit.putString(KEY_REFRESH, refresh)
        edit.apply()
    }

    fun clear() {
        // `clear` removes every key in this preference file, so both tokens go together.
        prefs.edit().clear().apply()
        _hasSession.value = false
    }

    private companion object {
        const val PREFS = "dordavia_tokens"
        const val KEY_ACCESS = "access"
        const val KEY_REFRESH = "refresh"
    }
}
