/*
 * Supplies the loading and error slots for Coil's SubcomposeAsyncImage when drawing project
 * covers, as shared top-level lambdas.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import ir.dordavia.app.ui.components.CoverPlaceholder

/**
 * An empty slot, so nothing is drawn while the cover loads.
 */
internal val coverLoading: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) = @Composable { }

/**
 * When a load fails, a broken-image placeholder fills the whole image area.
 */
internal val coverError: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit) = @Composable {
                                CoverPlaceholder(Icons.Filled.BrokenImage, Modifier.fillMaxSize())
                            }
