/*
 * Serializable record pairing a numeric id, a token string and an active flag.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the declared defaults instead of failing.
 */
@Serializable
data class Device(
    val id: Int = 0,
    val token: String = "",
    val active: Boolean = false,
)
