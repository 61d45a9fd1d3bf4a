package org.renvano.visor.gui.common

import javax.swing.text._

/**
 * =Overview=
 * Special Swing document that limits the length of the document
 * to specified value.
 *
 * @param maxLength Maximum number of characters to allow in document. Use `<= 0` for unlimited length.
 */
class VisorTextDocument(maxLength: Int = 0) extends PlainDocument {
    /** Replaces text and then cuts the document down to the maximum length. */
    override def replace(offset: Int, length: Int, text: String, attrs: AttributeSet) {
        super.replace(offset, length, text, attrs)

        // Trimming happens after the edit, so the first maxLength characters are kept; with
        // maxLength 5, pasting "abcdefg" leaves "abcde".
        if (maxLength > 0 && getLength > maxLength)
            remove(maxLength, getLength - maxLength)
    }
}
