/*
 * A JTextField with a context menu from the VisorTextComponent mix-in.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * Text field with context menu.
 */
class VisorTextField(text: String, cols: Int) extends JTextField(text, cols) with VisorTextComponent {
    /**
     * Creates new Visor text field with empty text.
     */
    def this(cols: Int = 0) {
        // Starts with empty text. A column count of 0 leaves the width to the layout.
        this("", cols)
    }
}
