package org.renvano.visor.gui.tabs.log

import java.awt.Color

/**
 * Color scheme of the log tab
 */
trait VisorLogColorScheme {
    /**
     * Gets name of this color scheme
     *
     * @return Name.
     */
    def name: String

    /**
     * Gets background color.
     *
     * @return Background color.
     */
    def background: Color

    /**
     * Gets foreground (text) color.
     *
     * @return Foreground color.
     */
    def foreground: Color

    /**
     * Gets background color for selected text.
     *
     * @return Background color for selected text.
     */
    def selectionBackground: Color

    /**
     * Gets foreground color for selected text.
     *
     * @return Foreground color for selected text.
     */
    def selectionForeground: Color

    /**
     * Gets background color for search.
     *
     * @return Background color for search.
     */
    def search: Color

    /**
     * Gets border color for search.
     *
     * @return Border color for search.
     */
    def searchBorder: Color

    /**
     * Gets background color for cursor search.
     *
     * @return Background color for cursor search.
     */
    def searchCursor: Color

    /**
     * Gets border color for cursor search.
     *
     * @return Border color for cursor search.
     */
    def searchCursorBorder: Color

    /**
     * Gets separator color.
     *
     * @return Separator color.
     */
    def separator: Color

    /**
     * Swing's default list and combo renderers call toString, so a scheme placed in such a
     * component shows its name.
     */
    override def toString(): String = name
}
