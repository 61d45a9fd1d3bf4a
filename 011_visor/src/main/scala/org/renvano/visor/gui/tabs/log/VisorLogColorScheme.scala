package org.renvano.visor.gui.tabs.log

import java.awt.Color

/**
 * Visor log view color scheme.
 */
trait VisorLogColorScheme {
    /**
     * Gets name of this color scheme.
     */
    def name: String

    /**
     * Gets background color.
     */
    def background: Color

    /**
     * Gets foreground color.
     */
    def foreground: Color

    /**
     * Gets selection (i.e. mouse selection) background color.
     */
    def selectionBackground: Color

    /**
     * Gets selection (i.e. mouse selection) foreground color.
     */
    def selectionForeground: Color

    /**
     * Gets color for search matches.
     */
    def search: Color

    /**
     * Gets color of border for search matches.
     */
    def searchBorder: Color

    /**
     * Gets color for current match cursor.
     */
    def searchCursor: Color

    /**
     * Gets color of border for current match cursor.
     */
    def searchCursorBorder: Color

    /**
     * Gets separator color.
     */
    def separator: Color

    /**
     * Gets string representation of color schema.
     */
    override def toString() = name
}
