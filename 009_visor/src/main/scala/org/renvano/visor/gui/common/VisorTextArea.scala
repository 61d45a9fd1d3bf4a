/*
 * A JTextArea that gets a context menu from the VisorTextComponent mix-in.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * Text area with context menu.
 */
class VisorTextArea(rows: Int, cols: Int) extends JTextArea(rows, cols) with VisorTextComponent {
    /**
     * Creates new Visor text area with default number of rows and columns.
     */
    def this() {
        // Zero rows and columns leave the preferred size to the content and the layout.
        this(0, 0)
    }
}
