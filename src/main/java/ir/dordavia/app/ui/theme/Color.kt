/*
 * Picks colours for shelves and status chips from the DordaviaColors palette. The shelf lists are
 * read by a shared index. statusChip lowercases its input, so "Done" matches "done", and returns
 * one of four triples. In every triple the border repeats the background, and any unlisted status
 * gets the neutral set.
 */
package ir.dordavia.app.ui.theme

import androidx.compose.ui.graphics.Color

// Per-shelf colour sets: accent, wash and edge, in the same green/blue/violet order.
val shelfAccents = listOf(DordaviaColors.green, DordaviaColors.blue, DordaviaColors.violet)
/**
 * Entry i pairs with shelfAccents[i]; each list holds three entries.
 */
val shelfWashes = listOf(DordaviaColors.greenWash, DordaviaColors.blueWash, DordaviaColors.violetWash)
/**
 * Same hues as the washes but at alpha 0x30 rather than 0x0C or 0x0D, so edges stand out more than
 * fills.
 */
val shelfEdges = listOf(DordaviaColors.greenEdge, DordaviaColors.blueEdge, DordaviaColors.violetEdge)

// Shared status chip palette.
// Returns (text, background, border)
fun statusChip(status: String): Triple<Color, Color, Color> = when (status.lowercase()) {
    "accepted", "active", "done", "approved", "published" ->
        Triple(DordaviaColors.green, DordaviaColors.statusApprovedBg, DordaviaColors.statusApprovedBg)
    "closed", "failed", "rejected" ->
        Triple(DordaviaColors.statusRejectedInk, DordaviaColors.statusRejectedBg, DordaviaColors.statusRejectedBg)
    "pending", "in_review", "answered", "open" ->
        Triple(DordaviaColors.statusPendingInk, DordaviaColors.statusPendingBg, DordaviaColors.statusPendingBg)
    else ->
        Triple(DordaviaColors.statusNeutralInk, DordaviaColors.statusNeutralBg, DordaviaColors.statusNeutralBg)
}
