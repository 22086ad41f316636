/*
 * Fetches a URL with the repository's HTTP client on the IO dispatcher and writes the body to a
 * named file in the cache directory. Any thrown error or refused response comes back as false, so
 * callers only need to check the Boolean.
 */
package ir.dordavia.app.data

import android.content.Context
import ir.dordavia.app.data.remote.onIo
import java.io.File
import okhttp3.Request

/** Downloads into the app's private cache, where [DordaviaRepository.archiveFileOf] names the files. */
object PrivateFiles {
    /**
     * Fetches [url] through the app's authed client into `cacheDir/[filename]`.
     * False when the request fails or the server refuses it.
     */
    suspend fun save(context: Context, url: String, filename: String): Boolean = onIo {
        runCatching {
            val request = Request.Builder().url(url).build()
            DordaviaRepository.of(context).api.httpClient.newCall(request).execute().use { res ->
                val body = res.body
                // A refused response returns before the file is opened, so no empty file is
                // created for it.
                if (!res.isSuccessful || body == null) return@runCatching false
                // A file with the same name is overwritten. The `use` blocks close both the file
                // stream and the response, whether the copy succeeds or fails.
                File(context.cacheDir, filename).outputStream().use { body.byteStream().copyTo(it) }
                true
            }
        }.getOrDefault(false)
    }
}
