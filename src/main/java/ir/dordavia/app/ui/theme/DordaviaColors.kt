package ir.dordavia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dordavia dark palette: surfaces, ink, accents and their tints, named
 * component surfaces and semantic status colors.
 */
object DordaviaColors {
    // Surfaces
    val bg = Color(0xFF0C1016)            // app canvas
    val panel = Color(0xFF131A23)         // cards / bars / fields
    val line = Color(0xFF26323E)          // hairlines

    // Ink
    val text = Color(0xFFEEF3F7)          // primary
    val muted = Color(0xFFA4B1BE)         // secondary text

    // Accents
    val green = Color(0xFFB5F36B)
    val cyan = Color(0xFF79D9CC)
    val blue = Color(0xFF85C8F8)
    val violet = Color(0xFFD1AEFF)

    // Tints (translucent accents)
    val greenWash = Color(0x0DB5F36B)
    /**
     * The leading byte is alpha (0xAARRGGBB): 0x30 is 48/255, about 19%, against 0x0D, about 5%,
     * for the wash above.
     */
    val greenEdge = Color(0x30B5F36B)
    val greenHalo = Color(0x12B5F36B)
    val glowEdge = Color(0x26B5F36B)
    /**
     * Blue and violet washes use alpha 0x0C, one step under green's 0x0D.
     */
    val blueWash = Color(0x0C85C8F8)
    val blueEdge = Color(0x3085C8F8)
    val violetWash = Color(0x0CD1AEFF)
    val violetEdge = Color(0x30D1AEFF)
    val onGreen = Color(0xFF14220D)      // dark content on green fills

    // Solid accents
    val greenBright = Color(0xFFC8FF8B)
    val greenEdgeSolid = Color(0xFF6F9546)

    // Named component surfaces
    val statPanel = Color(0xFF121B23)
    val profileWell = Color(0xFF172033)
    val buttonHover = Color(0xFF25313B)
    val fieldWell = Color(0xFF0C121A)      // text-field interior
    val fieldEdge = Color(0xFF364553)      // text-field border
    val chip = Color(0xFF17232D)
    val chipEdge = Color(0xFF3B4B58)

    // Status chips
    val statusNeutralBg = Color(0xFF24323D)
    val statusNeutralInk = Color(0xFFC9D6DF)
    /**
     * statusChip passes each status Bg as both background and border, so changing it changes both.
     */
    val statusApprovedBg = Color(0xFF213722)
    val statusPendingBg = Color(0xFF382F1D)
    val statusPendingInk = Color(0xFFEAD38C)
    val statusRejectedBg = Color(0xFF3B252A)
    val statusRejectedInk = Color(0xFFFFB4B4)

    // Covers
    val coverWell = Color(0xFF1D2934)
    val coverGlow = Color(0xFF263E35)
    val coverFade = Color(0xFF121C26)
    /**
     * Alpha 0x99 is 153/255, 60%, so the glyph is partly see-through over whatever it is drawn on.
     */
    val coverGlyph = Color(0x99B5F36B)

    // Content wells & surfaces
    val sourceWell = Color(0xFF0B1118)
    val codeBox = Color(0xFF151C26)        // code snippets
    val codeEdge = Color(0xFF344151)
    val messageWell = Color(0xFF111A24)
    val staffPanel = Color(0xFF142419)
    val staffEdge = Color(0xFF5B8B5D)
    val bubbleMineBg = Color(0xFF16321F)   // own chat bubble
    val bubbleMineEdge = Color(0xFF35603C)
    /**
     * This is a copied literal, not a reference, so editing messageWell leaves this value
     * unchanged.
     */
    val bubbleTheirsBg = Color(0xFF111A24) // (= messageWell)
    val bubbleTheirsEdge = Color(0xFF26323E) // (= line)
    val noticeGoodBg = Color(0xFF1C3020)
    val noticeGoodEdge = Color(0xFF4C703D)
    val noticeGoodInk = Color(0xFFD1F4BA)

    // Notes, warning and confirmation wells
    val note = Color(0xFF131C26)
    val warnPanel = Color(0xFF2A2415)
    val warnEdge = Color(0xFF6A5A2A)
    val warnText = Color(0xFFECD79A)
    val okPanel = Color(0xFF1A2718)
    val okEdge = Color(0xFF3F6B34)
    val okText = Color(0xFFC3E8AB)

    // Semantic text
    val dangerText = Color(0xFFFFB4B4)     // (= statusRejectedInk)
    val helpText = Color(0xFF9AABBA)
    val subnote = Color(0xFF80909E)

    val emptyEdge = Color(0xFF3A4A58)
    // The faintest text tier.
    val textFaint = Color(0xFF74818F)
    // Surface ladder, from lowest to highest.
    val surfaceLow = Color(0xFF111823)
    /**
     * Every channel rises rung by rung (red 0x11, 0x14, 0x18, 0x1E), so a new rung should sit
     * between its neighbours.
     */
    val surfaceMid = Color(0xFF141D27)
    val surfaceHigh = Color(0xFF18212C)
    val surfaceTop = Color(0xFF1E2833)
    val lineSoft = Color(0xFF1C2531)      // recessive dividers

    // Semantic
    val danger = Color(0xFFFF7E78)
    val warning = Color(0xFFE7C270)
    val success = Color(0xFF9BDD86)
    val info = Color(0xFF7FC8FF)
}
