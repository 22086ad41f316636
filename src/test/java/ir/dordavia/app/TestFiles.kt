/*
 * Serves files from a "picked" folder in the app's cache directory through a content provider, so
 * tests can give the app content Uris the way a system picker would. uri() registers the provider
 * with Robolectric, writes the bytes and builds the Uri. query and openFile later map that Uri
 * back to the same file by its last path segment. answerPicker then delivers the Uris as the
 * result of the activity the app started last, so it has to run after the app has launched its
 * picker.
 */
package ir.dordavia.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test files served as a picker hands them to the app: content://ir.dordavia.app.testfiles/<name>,
 * with their display name and size, read through the app's ContentResolver.
 */
class TestFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        file(context!!, uri).let { f ->
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            MatrixCursor(columns).apply {
                // Each requested column gets the file length if it is SIZE and the file name
                // otherwise, so the default projection on a 64-byte photo.png gives one row:
                // photo.png, 64.
                addRow(columns.map { if (it == OpenableColumns.SIZE) f.length() else f.name }.toTypedArray())
            }
        }

    /**
     * The mode is ignored, so files always open read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "ir.dordavia.app.testfiles"

        private fun file(context: Context, uri: Uri) = File(File(context.cacheDir, "picked"), uri.lastPathSegment!!)

        /** Writes [bytes] as [name] and returns the content Uri a picker would give for it. */
        fun uri(context: Context, name: String, bytes: ByteArray): Uri {
            Robolectric.setupContentProvider(TestFiles::class.java, AUTHORITY)
            File(context.cacheDir, "picked").apply { mkdirs() }.resolve(name).writeBytes(bytes)
            return Uri.parse("content://$AUTHORITY/$name")
        }

        /** Answers the picker the activity launched last with [uris]. */
        fun Activity.answerPicker(vararg uris: Uri) {
            val started = shadowOf(this).nextStartedActivityForResult
            val result = Intent().setData(uris.first())
            // A single Uri travels only as the intent's data. With several, all of them also go
            // into ClipData, and the first one is its opening item.
            if (uris.size > 1) {
                result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, result)
        }
    }
}
