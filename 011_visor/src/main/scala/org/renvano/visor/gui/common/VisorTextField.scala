package org.renvano.visor.gui.common

import javax.swing._

/**
 * ==Overview==
 * Visor tailored `JTextField` adapter.
 */
class VisorTextField(text: String, cols: Int, maxLen: Int)
    extends JTextField(text, cols)
    with VisorTextComponent
    with VisorXmlComponent {
    /**
     * The JTextField constructor calls this, so every field gets a document capped at maxLen.
     */
    override def createDefaultModel(): VisorTextDocument = {
        new VisorTextDocument(maxLen)
    }

    override def createToolTip(): VisorToolTip = {
        new VisorToolTip()
    }
}

object VisorTextField {
    /**
     * Creates new empty text field with unlimited length.
     *
     * @param cols Number of text columns.
     */
    def apply(cols: Int): VisorTextField = {
        // A maxLen of 0 means unlimited length in VisorTextDocument.
        new VisorTextField("", cols, maxLen = 0)
    }
}
