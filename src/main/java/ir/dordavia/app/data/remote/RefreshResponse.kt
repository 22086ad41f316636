package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/** A null [refresh] means the server did not rotate it, so the stored one is kept. */
@Serializable
data class RefreshResponse(
    val access: String = "",
    val refresh: String? = null,
)
