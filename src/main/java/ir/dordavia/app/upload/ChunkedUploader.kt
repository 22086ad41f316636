package ir.dordavia.app.upload

import android.content.Context
import ir.dordavia.app.data.ApiException
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.data.Failure
import ir.dordavia.app.data.Failures
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.UploadSession
import ir.dordavia.app.data.remote.UploadStart
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.HttpException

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

/**
 * Resumable + chunked uploads.
 *
 * The crash-safety design: the picked file is copied into the app's private
 * storage as a `.part` file and a JSON [UploadRecord] is persisted BEFORE the
 * network is touched. If the app dies mid-transfer, the record (and the
 * private copy) survive, and on the next launch we can resume because the
 * server keeps a live session with the list of received chunks.
 *
 * Invariants:
 *  - one send in flight: chunks go out strictly sequentially;
 *  - bounded retries with exponential backoff, then we STOP and leave the
 *    record on disk so the user resumes later instead of looping forever;
 *  - job-side errors (rejected) are terminal; transport hiccups are retried.
 */
class ChunkedUploader(
    private val context: Context,
    private val repository: DordaviaRepository,
    private val api: ApiClient,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private val recordsDir: File
        get() = File(context.filesDir, "uploads").also { it.mkdirs() }

    private fun recordFile(id: String) = File(recordsDir, "$id.json")

    // ---- record persistence ----

    private fun saveRecord(r: UploadRecord) {
        // Write failures are swallowed, which can leave the file on disk holding an older state.
        runCatching {
            recordFile(r.id).writeText(json.encodeToString(UploadRecord.serializer(), r))
        }
    }

    /**
     * A missing or unparsable record gives null, and pending() skips it.
     */
    private fun loadRecord(id: String): UploadRecord? = runCatching {
        json.decodeFromString(UploadRecord.serializer(), recordFile(id).readText())
    }.getOrNull()

    private fun deleteRecord(id: String) {
        runCatching { recordFile(id).delete() }
        runCatching { File(recordsDir, "$id.part").delete() }
    }

    /** Every persisted record, newest id first. */
    fun pending(): List<UploadRecord> = recordsDir.listFiles { f -> f.extension == "json" }
        ?.mapNotNull { runCatching { loadRecord(it.nameWithoutExtension) }.getOrNull() }
        ?.sortedByDescending { it.id }
        .orEmpty()

    // ---- prepare ----

    /**
     * Stage the picked file for upload: copy it into private storage, compute
     * the chunking plan, and persist a fresh record.
     */
    fun prepare(
        projectId: Int,
        source: File,
        filename: String,
        target: UploadTarget,
    ): UploadRecord {
        val id = UUID.randomUUID().toString().take(12)
        val size = source.length()
        val chunk = chunkSizeFor(size)
        // An empty file still counts as one chunk.
        val total = ceilDiv(size, chunk).coerceAtLeast(1).toInt()
        // The private copy is made before the record is saved, so a persisted record always points
        // at a copied file.
        val part = File(recordsDir, "$id.part").also { source.copyTo(it, overwrite = true) }
        val record = UploadRecord(
            id = id,
            projectId = projectId,
            target = target.wire,
            filename = filename,
            path = part.absolutePath,
            totalSize = size,
            chunkSize = chunk,
            totalChunks = total,
        )
        saveRecord(record)
        return record
    }

    // ---- run ----

    /** Drive [record] to completion, resuming via its server session. */
    suspend fun run(record: UploadRecord, onState: (UploadState) -> Unit): UploadState {
        val part = File(record.path)
        // A zero-length part is treated as missing, so an empty source fails here.
        if (!part.exists() || part.length() == 0L) {
            // The private copy went away — the upload is unrecoverable.
            val msg = "فایل انتخاب‌شده دیگر در دسترس نیست. دوباره انتخابش کنید."
            val failed = record.copy(
                lastError = msg,
            )
            saveRecord(failed)
            onState(UploadState.Failed(failed, msg))
            return UploadState.Failed(failed, msg)
        }

        // Open (or re-open after a crash) the server session.
        val opened = openSession(record, part)
        val session = opened.getOrNull() ?: run {
            // A refusal from the server (such as a file over the account's limit) shows its message.
            val msg = (opened.exceptionOrNull()?.let(Failures::from) as? Failure.Rejected)?.message
                ?: "شروع آپلود ممکن نشد. اینترنت را بررسی کنید و دوباره تلاش کنید."
            onState(UploadState.Failed(record, msg))
            return UploadState.Failed(record, msg)
        }
        // The session id is saved before any chunk goes out, so a crash resumes this same session.
        var live = record.copy(sessionId = session.publicId)
        saveRecord(live)

        // This counts only chunks sent during this call, not chunks the server already held.
        var doneCount = 0
        var current = session
        val missing = session.missingChunks
        // An empty missing list, such as a resume after every chunk landed, skips straight to
        // completion.
        if (missing.isNotEmpty()) {
            var idx = missing.first()
            onState(UploadState.Running(live, doneCount, live.totalChunks, 0))
            while (true) {
                val bytes = try {
                    val updated = sendChunk(current, part, idx)
                    current = updated
                    doneCount += 1
                    // Bytes sent are counted as the end of chunk idx, capped at the file length.
                    // For a 5 MiB file with 2 MiB chunks, idx 2 gives min(5 MiB, 6 MiB) = 5 MiB.
                    val sent = minOf(part.length(), (idx + 1).toLong() * live.chunkSize)
                    live = live.copy(sentChunks = doneCount, lastError = "")
                    saveRecord(live)
                    sent
                } catch (e: CancellationException) {
                    // Cancelled — keep the record so it can resume.
                    saveRecord(live)
                    // Cancellation is rethrown so the coroutine still cancels after the record is
                    // saved.
                    throw e
                } catch (e: Throwable) {
                    val failure = Failures.from(e)
                    val msg = if (failure is Failure.Rejected)
                        "${failure.message} اگر مشکل پابرجاست، آپلود را از نو آغاز کنید."
                    else "${failure.message} می‌توانید آپلود را دوباره ادامه دهید."
                    live = live.copy(lastError = msg)
                    saveRecord(live)
                    onState(UploadState.Failed(live, msg))
                    return UploadState.Failed(live, msg)
                }
                // The next index comes from the server's missing list rather than idx + 1. The
                // loop ends only when the server reports nothing missing.
                val nextMissing = current.missingChunks
                if (nextMissing.isEmpty()) break
                idx = nextMissing.first()
                onState(UploadState.Running(live, doneCount, live.totalChunks, bytes))
            }
        }

        // All chunks landed — finalize into a project.
        onState(UploadState.Running(live, live.totalChunks, live.totalChunks, part.length()))
        val finalized = complete(current, live, onState)
        // A Failed result leaves the record and part file on disk for a later resume. Only Done
        // deletes them.
        return if (finalized is UploadState.Failed) finalized
        else if (finalized is UploadState.Done) {
            deleteRecord(live.id)
            onState(finalized)
            finalized
        } else {
            UploadState.Failed(live, "پایان آپلود تأیید نشد. لطفاً دوباره تلاش کنید.")
        }
    }

    /** Cancel a record entirely: free the server session and drop local state. */
    suspend fun cancel(record: UploadRecord) {
        // Errors from the server cancel are ignored, and local state is deleted regardless.
        record.sessionId?.let { runCatching { api.service.cancelUpload(it) } }
        deleteRecord(record.id)
    }

    // ---- internals ----

    /**
     * Re-use the server session if it's still open; otherwise start a fresh one
     * (the part file is still on disk). Returns the open session or the failure to start one.
     */
    private suspend fun openSession(record: UploadRecord, part: File): Result<UploadSession> {
        val sid = record.sessionId
        if (sid != null) {
            val existing = runCatching { api.service.uploadStatus(sid) }.getOrNull()
            // Only a session whose status is "open" is reused. Any other status, or a failed
            // lookup, starts a new session.
            if (existing != null && existing.status == "open") return Result.success(existing)
        }
        return runCatching {
            api.service.startUpload(
                UploadStart(
                    target = record.target,
                    filename = record.filename,
                    totalSize = part.length(),
                    totalChunks = record.totalChunks,
                    chunkSize = record.chunkSize,
                    projectId = record.projectId,
                ),
            )
        }
    }

    /** Send one chunk with bounded exponential backoff on transient errors. */
    private suspend fun sendChunk(
        session: UploadSession,
        part: File,
        index: Int,
    ): UploadSession {
        var attempts = 0
        var lastError: Throwable = ApiException(Failures.offline)
        while (true) {
            // The limit is checked at the top of the loop, so the thrown error is the most recent
            // failure. The offline placeholder is thrown only if no attempt ran.
            if (attempts >= MAX_ATTEMPTS) throw lastError
            coroutineContext.ensureActive()
            val result = runCatching {
                val body = part.rangeBody(index, session.chunkSize)
                api.service.putChunk(session.publicId, index, body)
            }
            // On success the server's updated session is returned, and its missing list decides
            // the next chunk.
            val error = result.exceptionOrNull() ?: return result.getOrThrow()
            lastError = error
            // A rejection (an HTTP error) is rethrown at once and does not use up an attempt; the
            // caller reads its error body for the message.
            if (error is HttpException) throw error // job-side: never retry
            attempts++
            delay(backoffMs(attempts))
        }
    }

    /**
     * The delay doubles per attempt from 800 ms, with the exponent capped at 4: 800, 1600, 3200,
     * 6400, then at most 12800 ms.
     */
    private fun backoffMs(attempt: Int): Long =
        BASE_BACKOFF_MS * (1L shl (attempt - 1).coerceAtMost(4))

    private suspend fun complete(
        session: UploadSession,
        record: UploadRecord,
        onState: (UploadState) -> Unit,
    ): UploadState {
        var attempts = 0
        var lastError: Throwable = ApiException(Failures.offline)
        while (attempts < MAX_ATTEMPTS) {
            coroutineContext.ensureActive()
            val outcome = runCatching { api.service.completeUpload(session.publicId) }
            val error = outcome.exceptionOrNull()
            if (error == null) {
                val result = outcome.getOrThrow()
                val live = record.copy(sentChunks = record.totalChunks, lastError = "")
                val done = UploadState.Done(live, result.project?.id ?: record.projectId)
                onState(done)
                return done
            }
            val failure = Failures.from(error)
            if (failure is Failure.Rejected) {
                // A conflict with chunks still missing on the server is surfaced as an error.
                if (failure.status == 409 && runCatching {
                        api.service.uploadStatus(session.publicId)
                    }.getOrNull()?.missingChunks?.isNotEmpty() == true) {
                    throw ApiException(Failure.Rejected(failure.status, "چند قطعه نرسید. دوباره تلاش کنید."))
                }
                return UploadState.Failed(record, failure.message).also { onState(it) }
            }
            lastError = error
            attempts++
            delay(backoffMs(attempts))
        }
        return UploadState.Failed(record, Failures.from(lastError).message)
    }

    private companion object {
        const val MIN_CHUNK = 64 * 1024
        const val PREFERRED_CHUNK = 2 * 1024 * 1024
        const val MAX_ATTEMPTS = 4
        const val BASE_BACKOFF_MS = 800L

        /**
         * Files up to 64 KiB use a 64 KiB chunk, and files up to 2 MiB go as a single chunk of
         * their own size. Larger files use 2 MiB, so 5 MiB becomes 3 chunks.
         */
        fun chunkSizeFor(size: Long): Int {
            if (size <= MIN_CHUNK) return MIN_CHUNK
            return minOf(PREFERRED_CHUNK.toLong(), size).toInt()
        }

        /**
         * This is ceiling division, so 5 MiB over 2 MiB gives 3, and a size of zero or less gives
         * 1.
         */
        fun ceilDiv(size: Long, chunk: Int): Long {
            if (size <= 0) return 1
            return (size + chunk - 1) / chunk
        }
    }
}
