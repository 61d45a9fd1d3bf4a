/*
 * Holds four lower boundaries of a percent heat map and turns them into ordered colour bands,
 * where a boundary of -1 drops its band.
 */
package org.renvano.visor.gui.common

import java.awt.Color
import org.renvano.visor.gui.plaf.VisorPalette

/**
 * ==Overview==
 * Describe heat map for range of numeric values.
 *
 * Normally in range from `0` to `100`.
 *
 * ==Usage==
 * Colored ranges should be specified from lower to upper.
 *
 * Heat map can have gaps, for example:
 * {{{
 *      VisorHeatMap(0, 10, 60, 80)
 * }}}
 * Specifies 4 ranges:
 * - Lower than 10 will be shown in BLUE.
 * - From 10 to 60 will be shown in GREEN.
 * - From 60 to 80 will be shown in YELLOW.
 * - From 80 to 100 will be shown in RED.
 *
 * If some range is not needed, it could be excluded by specifying
 * its lower boundary as `-1`. For example
 * {{{
 *      VisorHeatMap(0, -1, 60, 80)
 * }}}
 * Specifies only 3 ranges:
 * - Lower than 60 will be shown in BLUE.
 * - From 60 to 80 will be shown in YELLOW.
 * - From 80 to 100 will be shown in RED.
 *
 * @param blue Lower boundary for blue range.
 * @param green Lower boundary for green range.
 * @param yellow Lower boundary for yellow range.
 * @param red Lower boundary for red range.
 */
case class VisorHeatMap(blue: Int, green: Int, yellow: Int, red: Int) {
    /**
     * Sequence of defined color ranges.
     */
    def colorRanges =
        // Pairs each boundary with its palette colour, drops the -1 entries and sorts by boundary,
        // so there are zero to four bands; for example (0, -1, 60, 80) gives 0 BLUE, 60 YELLOW, 80
        // LIGHT_RED.
        Seq(
            blue -> VisorPalette.BLUE,
            green -> VisorPalette.GREEN,
            yellow -> VisorPalette.YELLOW,
            red -> VisorPalette.LIGHT_RED
        ).filter(_._1 != -1).sortBy(_._1)
}
