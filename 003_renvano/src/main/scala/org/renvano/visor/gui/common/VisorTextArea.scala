/*
 * A text area with the shared Visor text popup menu.
 */
package org.renvano.visor.gui.common

/**
 * GUI "companion" for `JTextArea`.
 */
class VisorTextArea(rows: Int, cols: Int) extends javax.swing.JTextArea(rows, cols)
    with VisorTextComponent {
    /**
     * Zero rows and columns leave the size to the layout.
     */
    def this() = this(0, 0)
}
