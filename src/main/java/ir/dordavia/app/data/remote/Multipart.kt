/*
 * Helpers for building multipart uploads. `onIo` moves blocking work onto the IO dispatcher, and
 * `Multipart` turns text into plain-text parts and content URIs into streamed file parts. It also
 * reads a display name and a size through resolver queries. `column` is the shared cursor reader
 * behind `displayName` and `sizeOf`, and it returns null on any failure so that both fall back to
 * their defaults.
 */
package ir.dordavia.app.data.remote

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Runs [block] on the IO dispatcher and returns its result. */
suspend fun <T> onIo(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

/** Builders for multipart form parts; files stream from their [Uri] through [StreamingUriBody]. */
object Multipart {
    // Every text field is sent as UTF-8 plain text.
    private val TEXT = "text/plain; charset=utf-8".toMediaType()

    fun field(text: String): RequestBody = text.toRequestBody(TEXT)

    // The part's body is a `StreamingUriBody` over the URI, named by `fileName`.
    fun file(resolver: ContentResolver, uri: Uri, partName: String, fileName: String): MultipartBody.Part =
        MultipartBody.Part.createFormData(partName, fileName, StreamingUriBody(resolver, uri, fileName))

    /** One part per value under the same [name]. */
    fun repeated(name: String, values: List<String>): List<MultipartBody.Part> =
        values.map { MultipartBody.Part.createFormData(name, it) }

    /** The picked file's own name, or [fallback] when the resolver has none. */
    fun displayName(resolver: ContentResolver, uri: Uri, fallback: String): String =
        column(resolver, uri, OpenableColumns.DISPLAY_NAME) { getString(it) }?.takeIf { it.isNotBlank() } ?: fallback

    /** Size in bytes, or -1 when unknown. */
    fun sizeOf(resolver: ContentResolver, uri: Uri): Long =
        column(resolver, uri, OpenableColumns.SIZE) { getLong(it) } ?: -1L

    // Example: "Report.PDF" gives the extension "pdf", which is looked up in the platform MIME
    // map. A name without a dot gives an empty extension, which falls through to the name-based
    // guess and finally to application/octet-stream.
    fun guessMediaType(name: String): MediaType {
        val ext = name.substringAfterLast('.', "").lowercase()
        return (MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream").toMediaType()
    }

    // Reads only the first column of the first row. A missing cursor, an empty result, a null cell
    // or a thrown exception all give null.
    private fun <T> column(resolver: ContentResolver, uri: Uri, name: String, read: Cursor.(Int) -> T): T? =
        runCatching {
            resolver.query(uri, arrayOf(name), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.read(0) else null
            }
        }.getOrNull()
}
