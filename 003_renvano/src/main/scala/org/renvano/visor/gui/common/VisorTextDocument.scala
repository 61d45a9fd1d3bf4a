/*
 * Plain document that truncates its content to maxLength characters after each replace; zero or
 * less means no limit.
 */
package org.renvano.visor.gui.common

import javax.swing.text.{AttributeSet, PlainDocument}
import org.jetbrains.annotations._

/**
 * A document that has maxlength property.
 */
class VisorTextDocument(maxLength: Int = 0) extends PlainDocument {
    /**
     * @inheritdoc
     */
    override def replace(offset: Int, length: Int, @NotNull text: String, attrs: AttributeSet) {
        super.replace(offset, length, text, attrs)

        // Extra text is cut from the end after the insert: with maxLength 5, "abc" plus pasted
        // "defg" gives "abcdefg", then 2 characters at offset 5 are removed, leaving "abcde".
        if (maxLength > 0 && getLength > maxLength)
            remove(maxLength, getLength - maxLength)
    }
}
