/*
 * Builds a window that shows each named palette color as a small square swatch next to a label
 * giving its red, green and blue values in hex and its name. A local helper places each swatch and
 * label pair into a MigLayout grid by column and row. The whole window is assembled inside the
 * eventQueue block, after VisorGui.init() has run.
 */
package org.renvano.visor.gui.test

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui._
import common._
import javax.swing._
import miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf._
import java.awt.{Font, Dimension, Color}

/**
 * Test application for [[VisorPalette]].
 */
object VisorPaletteTestApp extends App {
    eventQueue {
        VisorGui.init()

        val f = new JFrame("VisorPalette Test App")

        // The column constraints define four pairs of adjacent columns with 15-pixel gaps between
        // pairs; each color item fills one pair, so the column passed to addColorItem must be even
        // (0, 2 or 4) for a swatch and its label to stay together.
        val mlh = VisorMigLayoutHelper(f.getContentPane, "ins 10", "[][]15[][]15[][]15[][]")

        // A monospaced font gives the bracketed hex triples the same width on every row, so the
        // color names line up.
        val font = new Font("Monospaced", Font.PLAIN, 13)

        // Formats a color channel as two uppercase hex digits padded with zero, so 10 gives 0A and
        // 255 gives FF.
        def hex(i: Int): String = "%02X" format i

        // Puts a 25-pixel swatch in cell (col, row) and its label in cell (col + 1, row); a
        // Color(255, 0, 0) named RED is labelled [FF, 00, 00] RED.
        def addColorItem(c: Color, name: String, col: Int, row: Int) {
            mlh.add(VisorColorSwatch(c, 25), s"cell $col $row")

            val lb = VisorStyledLabel(s"[${hex(c.getRed)}, ${hex(c.getGreen)}, ${hex(c.getBlue)}] $name")

            lb.setFont(font)

            mlh.add(lb, s"cell ${col + 1} $row")
        }

        // Grays from white to black fill the first column pair, rows 0 to 7.
        addColorItem(VisorPalette.WHITE, "WHITE", 0, 0)
        addColorItem(VisorPalette.VERY_LIGHT_GRAY, "VERY_LIGHT_GRAY", 0, 1)
        addColorItem(VisorPalette.GAINSBORO, "GAINSBORO", 0, 2)
        addColorItem(VisorPalette.LIGHT_GRAY, "LIGHT_GRAY", 0, 3)
        addColorItem(VisorPalette.GRAY, "GRAY", 0, 4)
        addColorItem(VisorPalette.DIM_GRAY, "DIM_GRAY", 0, 5)
        addColorItem(VisorPalette.DARK_GRAY, "DARK_GRAY", 0, 6)
        addColorItem(VisorPalette.BLACK, "BLACK", 0, 7)

        // Pinks, reds, violets and blues fill the second column pair, rows 0 to 12.
        addColorItem(VisorPalette.PINK, "PINK", 2, 0)
        addColorItem(VisorPalette.BRIGHT_PINK, "BRIGHT_PINK", 2, 1)
        addColorItem(VisorPalette.ORCHID, "ORCHID", 2, 2)
        addColorItem(VisorPalette.LIGHT_VIOLET, "LIGHT_VIOLET", 2, 3)
        addColorItem(VisorPalette.VIOLET, "VIOLET", 2, 4)
        addColorItem(VisorPalette.MAGENTA, "MAGENTA", 2, 5)
        addColorItem(VisorPalette.RED, "RED", 2, 6)
        addColorItem(VisorPalette.LIGHT_RED, "LIGHT_RED", 2, 7)
        addColorItem(VisorPalette.LIGHT_SKY_BLUE, "LIGHT_SKY_BLUE", 2, 8)
        addColorItem(VisorPalette.LIGHT_BLUE, "LIGHT_BLUE", 2, 9)
        addColorItem(VisorPalette.LIGHT_STEEL_BLUE, "LIGHT_STEEL_BLUE", 2, 10)
        addColorItem(VisorPalette.MEDIUM_PURPLE, "MEDIUM_PURPLE", 2, 11)
        addColorItem(VisorPalette.BLUE, "BLUE", 2, 12)

        // Yellows, browns and greens fill the third column pair, rows 0 to 15.
        addColorItem(VisorPalette.LIGHT_YELLOW, "LIGHT_YELLOW", 4, 0)
        addColorItem(VisorPalette.YELLOW, "YELLOW", 4, 1)
        addColorItem(VisorPalette.LEMON_CHIFFON, "LEMON_CHIFFON", 4, 2)
        addColorItem(VisorPalette.CORN_SILK, "CORN_SILK", 4, 3)
        addColorItem(VisorPalette.NAVAJO_WHITE, "NAVAJO_WHITE", 4, 4)
        addColorItem(VisorPalette.ORANGE, "ORANGE", 4, 5)
        addColorItem(VisorPalette.BROWN, "BROWN", 4, 6)
        addColorItem(VisorPalette.MAROON, "MAROON", 4, 7)
        addColorItem(VisorPalette.LIGHT_PALE_GREEN, "LIGHT_PALE_GREEN", 4, 8)
        addColorItem(VisorPalette.PALE_GREEN, "PALE_GREEN", 4, 9)
        addColorItem(VisorPalette.GREEN, "GREEN", 4, 10)
        addColorItem(VisorPalette.OLIVE, "OLIVE", 4, 11)
        addColorItem(VisorPalette.LIGHT_OLIVE_2, "LIGHT_OLIVE_2", 4, 12)
        addColorItem(VisorPalette.LIGHT_OLIVE, "LIGHT_OLIVE", 4, 13)
        addColorItem(VisorPalette.LIGHT_SPRING_GREEN, "LIGHT_SPRING_GREEN", 4, 14)
        addColorItem(VisorPalette.MEDIUM_SPRING_GREEN, "MEDIUM_SPRING_GREEN", 4, 15)

        // The minimum size is set before pack, so the packed window is at least 850 by 535;
        // closing it disposes only this frame.
        f.setMinimumSize(new Dimension(850, 535))
        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
        f.setLocation(50, 50)
        f.pack()
        f.setVisible(true)
    }
}
