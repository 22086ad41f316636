package ir.dordavia.app.upload

import java.io.File
import java.io.RandomAccessFile
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams one byte range [chunkSize*[index], chunkSize*(index+1)) of this file into the request body
 * without copying the whole file into memory.
 */
private fun File.rangeBody(index: Int, chunkSize: Int): RequestBody {
    val file = this
    // Multiply as Long: index 40000 × chunk 65536 is 2,621,440,000, which overflows Int.
    val start = index * chunkSize.toLong()
    // The last chunk holds the remainder: with a 2,500,000-byte file and 1,000,000-byte chunks,
    // index 2 sends 500,000. An index past the end gives 0, not a negative length.
    val length = minOf(chunkSize.toLong(), file.length() - start).coerceAtLeast(0L)
    return object : RequestBody() {
        override fun contentType(): MediaType = "application/octet-stream".toMediaType()
        override fun contentLength() = length
        override fun writeTo(sink: BufferedSink) {
            // A fresh handle is opened on each call, so the same body can be written again.
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(start)
                val buf = ByteArray(64 * 1024)
                var remaining = length
                while (remaining > 0) {
                    val read = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    if (read <= 0) break
                    sink.write(buf, 0, read)
                    remaining -= read
                }
            }
        }
    }
}
