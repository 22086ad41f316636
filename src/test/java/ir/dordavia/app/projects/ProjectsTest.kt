/*
 * Exercises the project list, form and detail, and the archive uploader, on a tall 400 by 1600 dp
 * screen. Tests sign up a fresh account, seed projects through repo.saveProject with TestFiles
 * Uris, drive the UI and read results back through repo. Two view-model tests hold a request with
 * a latch so that an older reply lands after a newer one. Two uploader tests call
 * DordaviaApp.uploads directly: one uploads an archive and then downloads it, and the other cuts
 * an upload off partway and resumes it through the edit form.
 */
package ir.dordavia.app.projects

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.dordavia.app.DordaviaApp
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.TestFiles
import ir.dordavia.app.TestFiles.Companion.answerPicker
import ir.dordavia.app.data.PrivateFiles
import ir.dordavia.app.data.ProjectDraft
import ir.dordavia.app.ui.projects.ProjectDetailViewModel
import ir.dordavia.app.ui.projects.ProjectsViewModel
import ir.dordavia.app.upload.UploadState
import ir.dordavia.app.upload.UploadTarget
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProjectsTest : StubbedTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * One MiB. The archive sizes below are multiples of it plus a few bytes.
     */
    private val mib = 1024 * 1024

    private fun tap(text: String) {
        // Scrolls the single scrollable container until the text is composed, then clicks the
        // text.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }
    /**
     * Waits for [text] after a save or resume. The uploader backs off with delay() on the main
     * dispatcher, which runs on Robolectric's looper clock: compose's clock doesn't move that one.
     */
    private fun awaitText(text: String) = awaitMain { compose.shows(text) }
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * The bytes depend on the size as well as the index, so files of different sizes differ from
     * the first byte. For size 100, the values are 100, 131, 162 before the cast to Byte wraps
     * anything above 127.
     */
    private fun bytes(size: Int) = ByteArray(size) { (it * 31 + size).toByte() }
    private fun picked(name: String, size: Int) = TestFiles.uri(app, name, bytes(size))
    private fun mine() = runBlocking { repo.projects("mine").getOrThrow().results }
    private fun newProject(title: String, gallery: Int = 0) = runBlocking {
        // Returns the new project's id. Gallery images are named g0.png, g1.png and so on, at 100,
        // 101 and more bytes.
        repo.saveProject(null, ProjectDraft(title), null, List(gallery) { picked("g$it.png", 100 + it) }, emptyList()).getOrThrow().id
    }
    /**
     * Saves the file at url as got.zip through PrivateFiles, then reads it back from the cache
     * directory so the bytes can be compared exactly as downloaded.
     */
    private fun download(url: String?) = runBlocking { PrivateFiles.save(app, url!!, "got.zip") }.let { File(app.cacheDir, "got.zip").readBytes() }

    /** Opens the projects tab, then [title] among the user's own, if given. */
    private fun openMine(title: String? = null) {
        compose.waitForText("پروژه\u200cها")
        compose.onAllNodesWithText("پروژه\u200cها").onFirst().performClick()
        compose.waitForText("پروژه\u200cهای من")
        if (title == null) return
        compose.onNodeWithText("پروژه\u200cهای من").performClick()
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        // The edit action appearing shows that the detail of one of the user's own projects is
        // open.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("ویرایش")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A new account opens a new project's form and types its [title]. */
    private fun newForm(title: String) {
        signUp("prj")
        openMine()
        compose.onNodeWithText("افزودن").performClick()
        compose.waitForText("عنوان پروژه")
        field("عنوان پروژه").performTextInput(title)
    }

    private fun edit(title: String) {
        compose.onNodeWithContentDescription("ویرایش").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction() and hasText(title)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun theListPagesAndSwitchesScopes() {
        signUp("prj")
        openMine()
        // Six approved projects in pages of five: the oldest comes with the second page, once the
        // end of the first is in view.
        compose.waitForText("وبلاگ شخصی")
        val list = compose.onNode(hasScrollToIndexAction())
        // Retried until the scroll succeeds, because the oldest project joins the list only after
        // the second page loads.
        compose.waitUntil(20_000) { runCatching { list.performScrollToNode(hasText("فروشگاه کتاب")) }.isSuccess }
        assertTrue(!compose.shows("افزودن پروژه"))
        compose.onNodeWithText("پروژه‌های من").performClick()
        compose.waitForText("افزودن پروژه")
        assertTrue(!compose.shows("وبلاگ شخصی"))
    }

    @Test fun aNewProjectWithImagesAndAnArchiveIsCreatedAndShown() {
        newForm("پروژهٔ آزمون")
        tap("انتخاب تصویر کاور R2")
        compose.activity.answerPicker(picked("cover.png", 300))
        compose.waitForText("تصویر کاور فعلی")
        tap("افزودن تصویر؛ هر پروژه حداکثر ۱۰ عکس")
        compose.activity.answerPicker(picked("a.png", 200), picked("b.png", 210))
        compose.waitForText("افزودن تصویرهای بیشتر")
        tap("انتخاب ZIP و گرفتن دسترسی موقت")
        // Just over two MiB. Since 4 MiB plus 100 bytes makes three chunks, this archive needs
        // more than one.
        compose.activity.answerPicker(picked("site.zip", 2 * mib + 500))
        compose.waitForText("site.zip انتخاب شده است")
        tap("ذخیره و ارسال به ثبت اینترنتی")
        awaitText("فایل فشردهٔ پروژه")
        assertTrue(compose.shows("پروژهٔ آزمون"))
        val p = mine().single()
        assertEquals(listOf(true, 2, true), listOf(p.has_cover, p.gallery.size, p.has_archive))
    }

    @Test fun anEditChangesTheTitleAndRemovesAGalleryImage() {
        signUp("prj")
        val id = newProject("نسخهٔ یک", gallery = 2)
        // The second image's id is the one that should survive, since the first remove button is
        // the one tapped.
        val kept = runBlocking { repo.project(id).getOrThrow().gallery[1].id }
        openMine("نسخهٔ یک")
        edit("نسخهٔ یک")
        field("عنوان پروژه").performTextReplacement("نسخهٔ دو")
        compose.onAllNodesWithContentDescription("حذف تصویر").onFirst().performClick()
        tap("ذخیره و ارسال به ثبت اینترنتی")
        compose.waitUntil(20_000) { compose.shows("نسخهٔ دو") && !compose.shows("عنوان پروژه") }
        val p = runBlocking { repo.project(id).getOrThrow() }
        assertEquals(listOf<Any>("نسخهٔ دو", listOf(kept)), listOf(p.title, p.gallery.map { it.id }))
        // Back from the saved project's detail skips its old detail too, to the list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(20_000) { compose.shows("پروژه\u200cهای من") && compose.onAllNodes(hasContentDescription("ویرایش")).fetchSemanticsNodes().isEmpty() }
    }

    /** A reply that lands after a newer request's is dropped: another project, another scope, a next page. */
    @Test fun aLateReplyNeverReplacesANewerOne() {
        signUp("prj")
        val (a, b) = newProject("الف") to newProject("ب")
        val detail = ProjectDetailViewModel(app)
        // Holds the first project's detail request so its reply lands after the second's, and both
        // snapshots must show b.
        var gate = hold("projects/$a/")
        detail.load(a)
        detail.load(b)
        assertEquals(listOf(b, b), landsLate(gate) { detail.state.value }.map { it?.id })

        // The first load has to finish, with next page 2, before the refresh, so that the held
        // request belongs to the refresh.
        val list = ProjectsViewModel(app).apply { awaitMain { state.value.valueOrNull?.nextPage == 2 } }
        val mine = listOf(setOf(a, b), setOf(a, b))
        // Maps each of landsLate's two list snapshots to a set of ids, so the order of items does
        // not matter.
        val shown = { gate: CountDownLatch -> landsLate(gate) { list.state.value }.map { it?.items?.map { p -> p.id }?.toSet() } }
        gate = hold("scope=public&page=1")
        list.refresh()
        list.setScope(ProjectsViewModel.SCOPE_MINE)
        // The held public refresh lands after the switch to the user's own scope, and the list
        // still shows only a and b.
        assertEquals(mine, shown(gate))

        list.setScope(ProjectsViewModel.SCOPE_PUBLIC)
        awaitMain { list.state.value.valueOrNull?.nextPage == 2 }
        gate = hold("scope=public&page=2")
        list.loadMore()
        list.setScope(ProjectsViewModel.SCOPE_MINE)
        // The same holds for a held load of the second public page: its reply must not be added to
        // the list of the user's own projects.
        assertEquals(mine, shown(gate))
    }

    @Test fun anArchiveOverTheAccountsLimitShowsTheServersMessage() {
        newForm("بزرگ")
        tap("انتخاب ZIP و گرفتن دسترسی موقت")
        // One byte over 20 MiB, just past the limit named in the server's message.
        compose.activity.answerPicker(picked("big.zip", 20 * mib + 1))
        compose.waitForText("big.zip انتخاب شده است")
        tap("ذخیره و ارسال به ثبت اینترنتی")
        awaitText("حجم فایل از سقف آپلود شما (20 مگابایت) بیشتر است.")
        assertTrue(!mine().single().has_archive)
    }

    @Test fun aCutOffUploadResumesFromTheChunksTheServerMissesAndCompletes() {
        signUp("prj")
        val id = newProject("نیمه\u200cکاره")
        val src = bytes(4 * mib + 100)
        val up = DordaviaApp.uploads(app)
        // prepare returns the record whose path is the private copy spoiled below. The source
        // bytes in src stay intact for the final comparison.
        val record = up.prepare(id, File(app.cacheDir, "part.zip").apply { writeBytes(src) }, "part.zip", UploadTarget.DIRECTORY_ARCHIVE)
        // Cut off once the first of three chunks has landed.
        runBlocking {
            var job: Job? = null
            // job is assigned before the launched coroutine first runs on runBlocking's thread, so
            // the callback can cancel its own coroutine once sentChunks reaches 1.
            job = launch { up.run(record) { if (it is UploadState.Running && it.sentChunks == 1) job!!.cancel() } }
        }
        // Spoil the landed chunk in the private copy: only a resume that skips it keeps the archive whole.
        RandomAccessFile(record.path, "rw").use { it.write(ByteArray(1000)) }
        openMine("نیمه\u200cکاره")
        edit("نیمه\u200cکاره")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("آپلود نیمه\u200cکاره: part.zip"))
        tap("ادامهٔ آپلود")
        awaitText("فایل فشردهٔ پروژه")
        assertTrue(up.pending().isEmpty())
        // The server's archive must equal the untouched source byte for byte, which holds only if
        // the spoiled first chunk was not sent again.
        assertArrayEquals(src, download(runBlocking { repo.project(id).getOrThrow().archive_url }))
    }

    @Test fun theArchiveDownloadsToTheAppsFile() {
        signUp("prj")
        val id = newProject("دریافتی")
        val src = bytes(2 * mib + 100)
        val up = DordaviaApp.uploads(app)
        // Uploads the archive directly, with an empty progress callback, before the UI opens the
        // project.
        runBlocking { up.run(up.prepare(id, File(app.cacheDir, "d.zip").apply { writeBytes(src) }, "d.zip", UploadTarget.DIRECTORY_ARCHIVE)) {} }
        openMine("دریافتی")
        tap("دریافت فایل")
        val file = repo.archiveFileOf(id)
        // The button label returns once the download ends, and the file has to exist by then.
        compose.waitUntil(20_000) { compose.shows("دریافت فایل") && file.exists() }
        assertArrayEquals(src, file.readBytes())
        assertTrue(!compose.shows("دریافت فایل انجام نشد."))
    }
}
