/*
 * Defines a fixed set of named log-view color schemes, each an anonymous VisorLogColorScheme whose
 * vals are set once, when this object is first accessed. The default scheme takes most colors from
 * the current Swing look and feel through UIManager, and the others use fixed RGB values or shared
 * theme constants. Only DEFAULT is public on its own, so callers reach the other schemes through
 * ALL.
 */
package org.renvano.visor.gui.tabs.log

import java.awt.Color

import javax.swing.UIManager
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Log colors schemes
 */
object VisorLogColorSchemes {
    /**
     * ==Overview==
     * Default colors scheme.
     */
    val DEFAULT = new VisorLogColorScheme {
        val name = "Default"
        // These lookups run when the object is first accessed, so a look and feel installed later
        // is not reflected. UIManager returns null for a key the current look and feel doesn't
        // define.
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

    /**
     * ==Overview==
     * Dark colors scheme.
     */
    private val DARK = new VisorLogColorScheme {
        override val name = "Dark"
        override val background = Color.DARK_GRAY
        override val foreground = new Color(250, 250, 250)
        override val selectionBackground = Color.BLUE.darker
        // Reuses the foreground val declared above. Vals initialize in declaration order, so
        // moving this line above it would capture null.
        override val selectionForeground = foreground
        // Uses the default scheme's search fill and border colors, swapped.
        override val search = FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR
        override val searchBorder = FILTER_HIGHLIGHT_BG_COLOR
        override val searchCursor = Color.PINK
        override val searchCursorBorder = Color.RED
        override val separator = Color.GREEN
    }

    /**
     * ==Overview==
     * Contrast colors scheme.
     */
    private val CONTRAST = new VisorLogColorScheme {
        override val name = "Contrast"
        override val background = Color.BLACK
        override val foreground = Color.WHITE
        override val selectionBackground = Color.BLUE
        override val selectionForeground = Color.WHITE
        override val search = Color.MAGENTA
        override val searchBorder = FILTER_HIGHLIGHT_BG_COLOR
        override val searchCursor = Color.RED
        override val searchCursorBorder = Color.PINK
        override val separator = Color.GREEN
    }

    /**
     * ==Overview==
     * Solarized colors scheme.
     */
    private val SOLARIZED = new VisorLogColorScheme {
        override val name = "Solarized"
        // Color(int) reads the low 24 bits as RGB and makes a fully opaque color.
        override val background = new Color(0xfdf6e3)
        override val foreground = new Color(0x586e75)
        override val selectionBackground = new Color(0x073642)
        override val selectionForeground = background
        override val search = new Color(0xeee8d5)
        // Each darker call scales every RGB component by 0.7, so a component of 200 becomes 140
        // and then 98. This relies on search being initialized on the line above.
        override val searchBorder = search.darker.darker
        override val searchCursor = new Color(0xc6d440)
        override val searchCursorBorder = searchCursor.darker.darker
        override val separator = Color.GREEN
    }

    /**
     * ==Overview==
     * Cobalt colors scheme.
     */
    private val COBALT = new VisorLogColorScheme {
        override val name = "Cobalt"
        override val background = new Color(0, 0x22, 0x40)
        override val foreground = Color.WHITE
        override val selectionBackground = new Color(0x86, 0x54, 0x3a)
        // Selected text is drawn in the background color, which again relies on declaration order.
        override val selectionForeground = background
        override val search = new Color(0x00, 0x88, 0xff)
        override val searchBorder = FILTER_HIGHLIGHT_BG_COLOR
        override val searchCursor = new Color(0xff, 0x80, 0xda)
        override val searchCursorBorder = searchCursor.darker.darker
        // All five schemes use the same separator color.
        override val separator = Color.GREEN
    }

    /** All predefined color schemes. */
    final val ALL = Seq(DEFAULT, DARK, CONTRAST, SOLARIZED, COBALT)
}
