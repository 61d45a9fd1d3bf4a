/*
 * Plain text document that enforces its length cap after every replace.
 */
package org.renvano.visor.gui.common

import javax.swing.text._

// Document that cuts its content to maxLength characters when maxLength is positive.
class VisorTextDocument(maxLength: Int = 0) extends PlainDocument {
    override def replace(offset: Int, length: Int, text: String, attrs: AttributeSet) {
        super.replace(offset, length, text, attrs)

        // The tail is trimmed after the edit, so the start is kept: with maxLength 5, replacing
        // with "abcdefg" leaves "abcde".
        if (maxLength > 0 && getLength > maxLength)
            remove(maxLength, getLength - maxLength)
    }
}
