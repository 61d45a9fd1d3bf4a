package org.renvano.visor.gui.common

import java.awt._
import org.renvano.visor.gui.plaf.VisorPalette

/**
 * Heat map specification. Convenient container for "heat map" (or "heat scale") specified by
 * upper boundaries of blue, green, yellow and red color ranges.
 *
 * Note: this class doesn't specifies the endings of "hottest" and "coldest" ranges.
 *
 * @param blue Upper boundary of blue range. If -1 the blue range is empty.
 * @param green Upper boundary of green range. If -1 the green range is empty.
 * @param yellow Upper boundary of yellow range. If -1 the yellow range is empty.
 * @param red Upper boundary of red range. If -1 the red range is empty.
 */
case class VisorHeatMap(blue: Int, green: Int, yellow: Int, red: Int) {
    /** Sorted sequence of color ranges. */
    val colorRanges: Seq[(Int, Color)] =
        // Ranges marked -1 are dropped and the rest are ordered by boundary. For example,
        // VisorHeatMap(10, -1, 50, 30) yields (10, blue), (30, red), (50, yellow). Equal
        // boundaries keep the listed order because sortBy is stable.
        Seq(
            (blue, VisorPalette.BLUE),
            (green, VisorPalette.GREEN),
            (yellow, VisorPalette.YELLOW),
            (red, VisorPalette.LIGHT_RED)
        ).filter(_._1 != -1).sortBy(_._1)
}
