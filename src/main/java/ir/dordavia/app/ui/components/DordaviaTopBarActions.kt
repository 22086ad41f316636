/*
 * Wraps an actions composable as a callable that takes a RowScope, which invoke ignores when
 * rendering it.
 */
package ir.dordavia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class DordaviaTopBarActions(private val actions: @Composable () -> Unit) {
  @Composable
  operator fun invoke(topAppBarScope: RowScope) {
    actions()
  }
}
