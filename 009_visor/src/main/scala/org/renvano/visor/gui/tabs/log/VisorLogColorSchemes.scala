/*
 * Builds five fixed color schemes for the log view as singleton instances and offers them through
 * ALL; DEFAULT is also reachable by name. DEFAULT draws on the current look-and-feel and shared
 * theme constants, while the others mostly use fixed RGB values. Every scheme paints separators
 * green.
 */
package org.renvano.visor.gui.tabs.log

import org.renvano.visor.gui.plaf.VisorTheme._
import javax.swing.UIManager
import java.awt.Color

/**
 * Base used schemes.
 */
object VisorLogColorSchemes {
    /** Default color scheme based on the text area colors. */
    val DEFAULT = new VisorLogColorScheme {
        val name = "Default"

        // These UIManager lookups run once, when the object is first initialized, so a later
        // look-and-feel change does not update DEFAULT.
        val background = UIManager.getColor("TextArea.background")
        val foreground = UIManager.getColor("TextArea.foreground")

        val selectionBackground = DEFAULT_SELECTION_BG_COLOR
        val selectionForeground = UIManager.getColor("TextArea.selectionForeground")

        val search = FILTER_HIGHLIGHT_BG_COLOR
        val searchBorder = FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR

        val searchCursor = CURSOR_SEARCH_BG
        val searchCursorBorder = CURSOR_SEARCH_BORDER_COLOR

        val separator = Color.GREEN
    }

    /** Dark color scheme (dark gray background / light foreground). */
    private val DARK = new VisorLogColorScheme() {
        val name = "Dark"

        val background = Color.DARK_GRAY
        val foreground = new Color(250, 250, 250)

        val selectionBackground = Color.BLUE.darker()
        // Anonymous-class vals initialize top to bottom, so foreground must stay declared above
        // this line; if it were moved below, this would read null.
        val selectionForeground = foreground

        val search = FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR
        val searchBorder = FILTER_HIGHLIGHT_BG_COLOR

        val searchCursor = Color.PINK
        val searchCursorBorder = Color.RED

        val separator = Color.GREEN
    }

    /** Contrast color scheme. */
    private val CONTRAST = new VisorLogColorScheme {
        val name = "Contrast"

        val background = Color.BLACK
        val foreground = Color.WHITE

        val selectionBackground = Color.BLUE
        val selectionForeground = Color.WHITE

        val search = Color.MAGENTA
        val searchBorder = FILTER_HIGHLIGHT_BG_COLOR

        val searchCursor = Color.RED
        val searchCursorBorder = Color.PINK

        val separator = Color.GREEN
    }

    /** Solarized color scheme. */
    private val SOLARIZED = new VisorLogColorScheme {
        val name = "Solarized"

        // A single int is taken as 0xRRGGBB, giving an opaque color.
        val background = new Color(0xfdf6e3)
        val foreground = new Color(0x586e75)

        val selectionBackground = new Color(0x073642)
        val selectionForeground = background

        val search = new Color(0xeee8d5)
        // Each darker() call scales every channel by 0.7 and truncates, so 238, 232, 213 becomes
        // 166, 162, 149 and then 116, 113, 104.
        val searchBorder = search.darker().darker()

        val searchCursor = new Color(0xc6d440)
        val searchCursorBorder = searchCursor.darker().darker()

        val separator = Color.GREEN
    }

    /** Cobalt color scheme. */
    private val COBALT = new VisorLogColorScheme {
        val name = "Cobalt"

        val background = new Color(0x00, 0x22, 0x40)
        val foreground = Color.WHITE

        val selectionBackground = new Color(134, 84, 58)
        val selectionForeground = background

        val search = new Color(0x00, 0x88, 0xff)
        val searchBorder = FILTER_HIGHLIGHT_BG_COLOR

        val searchCursor = new Color(0xff, 0x80, 0xda)
        val searchCursorBorder = searchCursor.darker().darker()

        val separator = Color.GREEN
    }

    /** All available color schemes. */
    val ALL = Array(DEFAULT, DARK, CONTRAST, SOLARIZED, COBALT)
}
