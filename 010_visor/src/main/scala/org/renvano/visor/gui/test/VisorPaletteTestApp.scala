/*
 * Opens a frame that shows the VisorPalette colors, each as a 25x25 swatch with a monospaced label
 * beside it giving the red, green and blue components in hex and the constant name. The pairs are
 * placed on a MigLayout grid through VisorMigLayoutHelper, in three groups of rows. Once all cells
 * are filled, the frame is sized and shown.
 */
package org.renvano.visor.gui.test

import org.renvano.visor.gui._
import javax.swing.{JLabel, JFrame}
import plaf.VisorPalette
import java.awt.{Font, Color, Dimension}
import org.renvano.visor.gui.miglayout._
import common.VisorColorSwatch

/**
 * Test Visor palette.
 */
object VisorPaletteTestApp extends App {
    // All frame building runs inside the block given to VisorGuiUtils.eventQueue, and
    // VisorGui.init() is called before any component is created.
    VisorGuiUtils.eventQueue {
        VisorGui.init()

        val f = new JFrame("VisorPalette Test App")

        // Formats one color channel as two uppercase hex digits, padded with a zero: 10 gives "0A"
        // and 255 gives "FF".
        def hex(i: Int): String = "%02X".format(i)

        // The column spec groups columns in pairs, with a 10-pixel gap only between pairs, so each
        // swatch sits flush with its label; the insets are 10 on every side.
        val mlh = VisorMigLayoutHelper(f.getContentPane, "ins 10 10 10 10", "[][]10[][]10[][]10[][]")

        val font = new Font(Font.MONOSPACED, Font.PLAIN, 13)

        // Puts the swatch in cell (col, row) and its label in (col + 1, row), so each group passes
        // column 0, 2 or 4 and leaves the odd column for labels.
        def addColorItem(c: Color, name: String, col: Int, row: Int) {
            mlh.add(new VisorColorSwatch(c, 25, 25), "cell " + col + " " + row)

            // For a color with components (255, 128, 0) named X, the text is "[FF, 80, 00] X";
            // alpha is not shown.
            val lb = new JLabel("[" + hex(c.getRed) + ", " + hex(c.getGreen) + ", " + hex(c.getBlue) + "] " + name)

            // Override default label font.
            lb.setFont(font)

            mlh.add(lb, "cell " + (col + 1) + " " + row)
        }

        // Column 0.
        addColorItem(VisorPalette.WHITE, "WHITE", 0, 0)
        addColorItem(VisorPalette.VERY_LIGHT_GRAY, "VERY_LIGHT_GRAY", 0, 1)
        addColorItem(VisorPalette.GAINSBORO, "GAINSBORO", 0, 2)
        addColorItem(VisorPalette.LIGHT_GRAY, "LIGHT_GRAY", 0, 3)
        addColorItem(VisorPalette.GRAY, "GRAY", 0, 4)
        addColorItem(VisorPalette.DIM_GRAY, "DIM_GRAY", 0, 5)
        addColorItem(VisorPalette.DARK_GRAY, "DARK_GRAY", 0, 6)
        addColorItem(VisorPalette.BLACK, "BLACK", 0, 7)

        // Column 1.
        addColorItem(VisorPalette.PINK, "PINK", 2, 0)
        addColorItem(VisorPalette.BRIGHT_PINK, "BRIGHT_PINK", 2, 1)
        addColorItem(VisorPalette.ORCHID, "ORCHID", 2, 2)
        addColorItem(VisorPalette.LIGHT_VIOLET, "LIGHT_VIOLET", 2, 3)
        addColorItem(VisorPalette.VIOLET, "VIOLET", 2, 4)
        addColorItem(VisorPalette.MAGENTA, "MAGENTA", 2, 5)
        addColorItem(VisorPalette.RED, "RED", 2, 6)
        addColorItem(VisorPalette.LIGHT_SKY_BLUE, "LIGHT_SKY_BLUE", 2, 7)
        addColorItem(VisorPalette.LIGHT_BLUE, "LIGHT_BLUE", 2, 8)
        addColorItem(VisorPalette.LIGHT_STEEL_BLUE, "LIGHT_STEEL_BLUE", 2, 9)
        addColorItem(VisorPalette.MEDIUM_PURPLE, "MEDIUM_PURPLE", 2, 10)
        addColorItem(VisorPalette.BLUE, "BLUE", 2, 11)

        // Column 2.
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

        // Setting a minimum size keeps the window at least 850x500 wide and tall, even if pack()
        // computes a smaller preferred size.
        f.setMinimumSize(new Dimension(850, 500))
        // Closing the window disposes it rather than calling System.exit.
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE)
        f.setLocation(50, 50)

        // pack() runs before setVisible, so the frame opens already laid out.
        f.pack()
        f.setVisible(true)
    }
}
