/*
 * Enumerates four notice tones, from Neutral through Good and Warn to Bad.
 */
package ir.dordavia.app.ui.components

enum class NoticeTone { Neutral, Good, Warn, Bad }
