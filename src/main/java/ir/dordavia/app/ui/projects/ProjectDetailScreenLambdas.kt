/*
 * Defines the edit icon, with its content description, as one shared top-level composable lambda.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val projectEditIcon: @Composable (() -> Unit) = @Composable { Icon(Icons.Filled.Edit, "ویرایش پروژه") }
