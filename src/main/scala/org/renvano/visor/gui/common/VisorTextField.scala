/*
 * Text field backed by a VisorTextDocument, so text beyond maxLen characters is cut off.
 */
package org.renvano.visor.gui.common

// Text field with optional maximum text length.
class VisorTextField(text: String, cols: Int = 0, maxLen: Int = 0) extends javax.swing.JTextField(text, cols) with VisorTextComponent  {
    def this(cols: Int) = this("", cols)
    def this() = this("", 0)

    override def createDefaultModel() = new VisorTextDocument(maxLen)
}

/**
 * Companion object.
 */
object VisorTextField {
    /**
     * Creates new empty text field with unlimited length.
     *
     * @param cols Number of text columns.
     */
    def apply(cols: Int) = new VisorTextField(cols)
}
