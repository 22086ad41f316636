/*
 * Serializable record of integer dashboard counters.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Each count defaults to 0, so a key missing from the input decodes as zero instead of failing.
 */
@Serializable
data class Dashboard(
    val projects_total: Int = 0,
    val projects_pending: Int = 0,
    val projects_approved: Int = 0,
    val projects_rejected: Int = 0,
    val articles_total: Int = 0,
    val videos_total: Int = 0,
    val tickets_open: Int = 0,
    val unread_notifications: Int = 0,
)
