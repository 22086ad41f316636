/*
 * Models a screen's load as loading, loaded or failed, and turns any Throwable into a message to
 * display.
 */
package ir.dordavia.app.ui

import ir.dordavia.app.data.ApiException

/** Small UI-state value: loading, loaded or failed. */
sealed interface Async<out T> {
    data object Loading : Async<Nothing>
    data class Loaded<T>(val value: T) : Async<T>
    data class Failed(val message: String, val cause: ApiException? = null) : Async<Nothing>

    val valueOrNull: T? get() = (this as? Loaded)?.value
    val isLoading: Boolean get() = this is Loading
}

/**
 * Uses the ApiException failure's message if present, then a non-blank throwable message, then a
 * fixed fallback text.
 */
internal fun Throwable.userMessage(): String =
    (this as? ApiException)?.failure?.message
        ?: message?.takeIf { it.isNotBlank() }
        ?: "خطایی پیش آمد. لطفاً دوباره تلاش کنید."
