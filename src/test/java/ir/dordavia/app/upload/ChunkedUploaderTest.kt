/*
 * Tests the upload manager from DordaviaApp.uploads: how prepare plans the chunks of a file, and
 * how run reacts to a refused chunk and to a file that disappears mid-upload. run reports each
 * state to a callback, and the tests use it to break the upload right after the first chunk. The
 * failed record stays in pending until it is resumed to completion or cancelled.
 */
package ir.dordavia.app.upload

import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.data.ProjectDraft
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChunkedUploaderTest : StubbedTest() {
    private val up get() = DordaviaApp.uploads(app)
    private val mib = 1024 * 1024

    private fun newProject(): Int = runBlocking {
        repo.saveProject(null, ProjectDraft("بایگانی"), null, emptyList(), emptyList()).getOrThrow().id
    }

    /**
     * Writes size bytes, each the index mod 251, to one file in cacheDir and prepares it as a
     * project archive; every call overwrites that same file.
     */
    private fun prepare(projectId: Int, size: Int) = up.prepare(projectId,
        File(app.cacheDir, "src.zip").apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }, "src.zip", UploadTarget.DIRECTORY_ARCHIVE)

    @Test fun filesAreCutInto2MiBChunksAndSmallOnesGoWhole() {
        // Worked cases: 1 byte and 64 KiB + 1 each go as one 64 KiB chunk, exactly 2 MiB is one 2
        // MiB chunk, and one byte more makes two 2 MiB chunks, the last carrying one byte.
        val plans = listOf(1, 64 * 1024 + 1, 2 * mib, 2 * mib + 1).map { prepare(0, it).let { r -> r.chunkSize to r.totalChunks } }
        assertEquals(listOf(64 * 1024 to 1, 64 * 1024 + 1 to 1, 2 * mib to 1, 2 * mib to 2), plans)
    }

    @Test fun aRejectedChunkStopsAtOnceAndTheResumeOpensANewSession() {
        signUp("up")
        val record = prepare(newProject(), 2 * mib + 10)
        // The server closes the session once the first chunk has landed: the second is refused.
        val failed = runBlocking {
            // cancelUpload runs inside the callback, so it lands between chunk 1 and chunk 2.
            up.run(record) { s ->
                if (s is UploadState.Running && s.sentChunks == 1) runBlocking { repo.api.service.cancelUpload(s.record.sessionId!!) }
            }
        } as UploadState.Failed
        assertTrue(failed.reason, failed.reason.startsWith("این نشست آپلود دیگر باز نیست. اگر مشکل پابرجاست"))
        val kept = up.pending().single()
        // The kept record stores the failure reason and that one chunk had been sent.
        assertEquals(listOf(failed.reason, 1), listOf(kept.lastError, kept.sentChunks))

        // Resuming a closed session opens a new one, finishes, and empties pending; has_archive
        // shows the file reached the project.
        val done = runBlocking { up.run(kept) {} } as UploadState.Done
        assertTrue(done.record.sessionId != kept.sessionId && up.pending().isEmpty())
        assertTrue(runBlocking { repo.project(record.projectId).getOrThrow().has_archive })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun aTransportFailureIsRetriedThenKeptAndALostCopyCannotResume() = runTest {
        signUp("up")
        val record = prepare(newProject(), 2 * mib + 10)
        // The private copy goes away after the first chunk: every retry of the second one fails to send.
        val failed = up.run(record) { s -> if (s is UploadState.Running && s.sentChunks == 1) File(s.record.path).delete() } as UploadState.Failed
        assertTrue(failed.reason, failed.reason.endsWith("می\u200cتوانید آپلود را دوباره ادامه دهید."))
        // Four attempts, backing off 0.8, 1.6 and 3.2 s between them.
        assertTrue(testScheduler.currentTime >= 5_600)
        assertEquals(failed.reason, up.pending().single().lastError)

        // Once the copy is gone, the resume fails with its own message instead of retrying.
        val lost = up.run(up.pending().single()) {} as UploadState.Failed
        assertTrue(lost.reason.startsWith("فایل انتخاب\u200cشده دیگر در دسترس نیست."))
        up.cancel(lost.record)
        assertTrue(up.pending().isEmpty())
        // Cancelling also ends the session on the server, whose status reads cancelled.
        assertEquals("cancelled", repo.api.service.uploadStatus(lost.record.sessionId!!).status)
    }
}
