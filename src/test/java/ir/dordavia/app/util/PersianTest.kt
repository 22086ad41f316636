/*
 * Checks that Persian.parse ignores fraction digits beyond milliseconds and that relative shows a
 * dash for a stamp it cannot parse.
 */
package ir.dordavia.app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PersianTest {
    @Test fun microsecondsAreCutToMillisecondsAndAnUnreadableStampShowsADash() {
        assertEquals(Persian.parse("2024-05-01T10:00:00.123"), Persian.parse("2024-05-01T10:00:00.123456"))
        assertEquals("—", Persian.relative("not a date"))
    }
}
