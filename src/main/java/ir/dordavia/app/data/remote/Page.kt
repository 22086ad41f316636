package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/** One page of a paged list; a null [next] means this is the last page. */
@Serializable
data class Page<T>(
    val results: List<T> = emptyList(),
    val next: String? = null,
)
