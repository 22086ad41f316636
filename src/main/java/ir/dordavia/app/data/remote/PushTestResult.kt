/*
 * Serializable result carrying two counts, attempted and sent.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields missing from the decoded input fall back to 0.
 */
@Serializable
data class PushTestResult(
    val attempted: Int = 0,
    val sent: Int = 0,
)
