/*
 * Serializable model carrying one status string, empty when the input omits it.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Cancelled(
    val status: String = "",
)
