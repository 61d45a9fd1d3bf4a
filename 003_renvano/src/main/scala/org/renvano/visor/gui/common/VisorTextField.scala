/*
 * A text field with the Visor popup menu whose document limits input to maxLen characters.
 */
package org.renvano.visor.gui.common

/**
 * GUI "companion" for `JTextField`.
 */
class VisorTextField(text: String, cols: Int = 0, maxLen: Int = 0) extends
    javax.swing.JTextField(text, cols) with VisorTextComponent {
    def this(cols: Int) = this("", cols)
    def this() = this("", 0)

    /**
     * @inheritdoc
     */
    override def createDefaultModel(): VisorTextDocument = new VisorTextDocument(maxLen)
}
