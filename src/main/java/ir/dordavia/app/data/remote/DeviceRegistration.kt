/*
 * Serializable token payload whose device name and app version default to empty strings and
 * platform to android.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistration(
    val token: String,
    val device_name: String = "",
    val app_version: String = "",
    val platform: String = "android"
)
