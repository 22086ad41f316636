package ir.dordavia.app.data.remote

import android.content.ContentResolver
import android.net.Uri

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

/**
 * بدنه‌ی درخواست که محتوای فایل را از یک URI از [ContentResolver] در لحظهٔ ارسال
 * می‌خواند — بدون کپی کردن فایل در حافظه.
 */
internal class StreamingUriBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val displayName: String,
) : RequestBody() {

    private val length: Long by lazy { Multipart.sizeOf(resolver, uri) }

    override fun contentType() = Multipart.guessMediaType(displayName)

    /**
     * A non-positive size is reported as -1, which OkHttp treats as unknown length.
     */
    override fun contentLength(): Long = if (length > 0) length else -1L

    override fun writeTo(sink: BufferedSink) {
        // Each write opens a fresh stream, so a repeated write re-reads the URI.
        requireNotNull(resolver.openInputStream(uri)) {
            "فایل انتخاب‌شده دیگر در دسترس نیست."
        }.use { input -> sink.writeAll(input.source()) }
    }
}
