/*
 * Three section headings used as lazy-list item content. Each is a 6 dp gap followed by
 * `SectionHeading` with its title, and each title is a fixed string written as Unicode escapes.
 */
package ir.dordavia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.dordavia.app.ui.components.SectionHeading
import ir.dordavia.app.ui.components.VerticalGap

/**
 * Top-level vals are created once, so every lazy item reusing one of these gets the same lambda
 * instance on each recomposition.
 */
internal val recentProjectsHeading: @Composable LazyItemScope.() -> Unit = @Composable { VerticalGap(6); SectionHeading("\u0622\u062e\u0631\u06cc\u0646 \u067e\u0631\u0648\u0698\u0647\u200c\u0647\u0627") }

internal val actionsHeading: @Composable LazyItemScope.() -> Unit = @Composable { VerticalGap(6); SectionHeading("\u0627\u0641\u0632\u0648\u062f\u0646") }

internal val linksHeading: @Composable LazyItemScope.() -> Unit = @Composable { VerticalGap(6); SectionHeading("\u0645\u0631\u0648\u0631 \u067e\u06cc\u06a9\u0627\u0628\u06cc\u062a") }
