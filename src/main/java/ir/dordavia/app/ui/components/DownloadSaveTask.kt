/*
 * Calls PrivateFiles.save with the context, url and filename, then clears busy and sets failed
 * from the result; run must be called from a coroutine.
 */
package ir.dordavia.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.dordavia.app.data.PrivateFiles

internal class DownloadSaveTask(
  private val context: Context,
  private val url: String,
  private val filename: String,
  private val busy: MutableState<Boolean>,
  private val failed: MutableState<Boolean>,
) {
  suspend fun run() {
    val saved = PrivateFiles.save(context, url, filename)
    busy.value = false
    // failed becomes true exactly when save returns false.
    failed.value = !saved
  }
}
