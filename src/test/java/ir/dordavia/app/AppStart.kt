/*
 * Boots MainActivity under Robolectric against the API server set up by StubbedTest and waits
 * until the first real screen is up. It then prints every text on that screen and saves a picture
 * of the window. texts walks the Compose semantics tree, and the picture is drawn from the
 * activity's decor view on the UI thread.
 */
package ir.dordavia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (a plain test run doesn't pick it up): the stand-in API server and the app
 * under Robolectric, its host here. Prints the texts of the screen it shows and writes a PNG of it
 * to target/screen.png. Run: mvn -q test -Dtest=AppStart (add -Ddordavia.api=… for another server).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : StubbedTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits up to 20 seconds until some text is on screen and the start-up message is gone.
        compose.waitUntil(20_000) { texts().let { it.isNotEmpty() && "در حال آماده‌سازی…" !in it } }
        compose.waitForIdle()
        println("Screen texts:")
        texts().forEach { println("  $it") }
        val png = File("target/screen.png")
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            // NATIVE graphics mode makes drawing into this bitmap produce real pixels; the bitmap
            // has the decor view's size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value 100 has no effect.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen picture: ${png.absolutePath}")
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        // Depth-first, so texts come out in tree order.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Field contents count only when non-empty.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps texts that merged nodes would fold into their parent.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
