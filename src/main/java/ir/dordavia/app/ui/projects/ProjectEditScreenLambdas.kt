/*
 * Holds reusable composable lambdas for the project edit screen: section headings and spacers for
 * lazy list items, plus small close icons. Each is a top-level val, so every use shares the same
 * lambda instance.
 */
package ir.dordavia.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.dordavia.app.ui.components.SectionHeading
import ir.dordavia.app.ui.components.VerticalGap

/**
 * The receiver type matches the content slot of LazyListScope.item. The 4 dp gap separates the
 * heading from the item above it.
 */
internal val projectCoverHeading: @Composable (LazyItemScope.() -> Unit) = @Composable {
            VerticalGap(4)
            SectionHeading("تصویر نمایشی")
        }

/**
 * The close icon is shrunk to 18 dp. Its content description is what screen readers announce for
 * removing the image.
 */
internal val removeImageIcon: @Composable (() -> Unit) = @Composable {
                                    Icon(
                                        Icons.Filled.Close, "حذف تصویر",
                                        Modifier.size(18.dp),
                                    )
                                }

/**
 * Uses the same gap-then-heading layout as the cover heading, here for the folder section.
 */
internal val projectFolderHeading: @Composable (LazyItemScope.() -> Unit) = @Composable {
            VerticalGap(4)
            SectionHeading("پوشهٔ پروژه")
        }

/**
 * A spacer item five times the 4 dp heading gap.
 */
internal val largeGap: @Composable (LazyItemScope.() -> Unit) = @Composable { VerticalGap(20) }

/**
 * The same 18 dp close icon as removeImageIcon, with a different content description, used for
 * clearing a value.
 */
internal val clearIcon: @Composable (() -> Unit) = @Composable {
                                            Icon(
                                                Icons.Filled.Close, "برداشتن",
                                                Modifier.size(18.dp),
                                            )
                                        }
