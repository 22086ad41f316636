/*
 * Serializable result carrying a single count, updated.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * An absent updated field decodes as 0.
 */
@Serializable
data class ReadAllResult(
    val updated: Int = 0,
)
