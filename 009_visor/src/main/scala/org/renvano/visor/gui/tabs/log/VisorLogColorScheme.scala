/*
 * Declares the colors every log-view scheme must supply, one abstract accessor per element.
 */
package org.renvano.visor.gui.tabs.log

import java.awt._

/**
 * Represents log color scheme e.g. specific color configuration for the `Log` tabs elements.
 */
trait VisorLogColorScheme {
    def name: String

    def background: Color

    def foreground: Color

    def selectionBackground: Color

    def selectionForeground: Color

    def search: Color

    def searchBorder: Color

    def searchCursor: Color

    def searchCursorBorder: Color

    def separator: Color

    /**
     * Turning a scheme into text yields just its name.
     */
    override def toString() = name
}
