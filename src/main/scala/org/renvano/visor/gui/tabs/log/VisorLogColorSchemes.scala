/*
 * Defines the fixed set of log tab color schemes, each an anonymous VisorLogColorScheme that fills
 * in every color. Default takes its text area colors from UIManager and its search colors from
 * VisorTheme. The other schemes use fixed AWT colors, VisorPalette entries, or colors built from
 * RGB values. Only Default can be reached by name, and ALL lists the five schemes starting with
 * Default.
 */
package org.renvano.visor.gui.tabs.log

import java.awt.Color

import javax.swing.UIManager
import org.renvano.visor.gui.plaf._

/**
 * Color schemes of the log tab
 */
object VisorLogColorSchemes {
    /**
     * The UIManager colors are read once, when the object is first initialized, so a look-and-feel
     * change after that is not reflected. UIManager.getColor returns null for a key it does not
     * have.
     */
    val DEFAULT = new VisorLogColorScheme {
        val name = "Default"
        val background = UIManager.getColor("TextArea.background")
        val foreground = UIManager.getColor("TextArea.foreground")
        val selectionBackground = VisorTheme.DEFAULT_SELECTION_BG_COLOR
        val selectionForeground = UIManager.getColor("TextArea.selectionForeground")
        val search = VisorTheme.SEARCH_BG_COLOR
        val searchBorder = VisorTheme.SEARCH_BORDER_COLOR
        val searchCursor = VisorTheme.CURSOR_SEARCH_BG_COLOR
        val searchCursorBorder = VisorTheme.CURSOR_SEARCH_BORDER_COLOR
        val separator = Color.GREEN
    }

    /**
     * Private, so it can only be reached through ALL.
     */
    private val DARK = new VisorLogColorScheme {
        val name = "Dark"
        val background = Color.DARK_GRAY
        val foreground = new Color(250, 250, 250)
        val selectionBackground = Color.BLUE.darker()
        // This works only because foreground is defined above it. Vals in the anonymous class
        // initialize in order, so a reference to a later val would give null.
        val selectionForeground = foreground
        val search = Color.BLUE
        val searchBorder = VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR
        val searchCursor = Color.PINK
        val searchCursorBorder = Color.RED
        val separator = Color.GREEN
    }

    private val CONTRAST = new VisorLogColorScheme {
        val name = "Contrast"
        val background = Color.BLACK
        val foreground = Color.WHITE
        val selectionBackground = Color.BLUE
        val selectionForeground = Color.WHITE
        val search = VisorPalette.BROWN
        val searchBorder = Color.WHITE
        val searchCursor = Color.RED
        val searchCursorBorder = Color.RED
        val separator = Color.GREEN
    }

    private val SOLARIZED = new VisorLogColorScheme {
        val name = "Solarized"
        // Color(int) reads the value as 0xRRGGBB with an opaque alpha.
        val background = new Color(0xfdf6e3)
        val foreground = new Color(0x586e75)
        val selectionBackground = new Color(0x073642)
        // Selected text is drawn in the background color against a dark selection background,
        // which inverts the normal text.
        val selectionForeground = background
        // darker() and brighter() return new Color objects and leave the source color unchanged.
        val search = new Color(0xeee8d5).darker()
        val searchBorder = background
        val searchCursor = new Color(0xc6d440)
        val searchCursorBorder = Color.RED
        val separator = Color.GREEN
    }

    private val COBALT = new VisorLogColorScheme {
        val name = "Cobalt"
        val background = new Color(0, 34, 64)
        val foreground = Color.WHITE
        val selectionBackground = new Color(134, 84, 58).brighter()
        val selectionForeground = background
        val search = VisorPalette.LIGHT_SPRING_GREEN
        val searchBorder = VisorPalette.PALE_GREEN
        val searchCursor = VisorPalette.LIGHT_OLIVE.darker()
        val searchCursorBorder = Color.RED
        // Every scheme uses green for the separator.
        val separator = Color.GREEN
    }

    /** All color schemes. */
    final val ALL = Seq(DEFAULT, DARK, CONTRAST, SOLARIZED, COBALT)
}
