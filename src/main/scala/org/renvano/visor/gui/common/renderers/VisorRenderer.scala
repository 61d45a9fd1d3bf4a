/*
 * Gives table cell renderers a shared string conversion that turns a null cell into "n/a" and any
 * other value into its own toString.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.table._

/**
 * Descendant classes should render block of data in custom way.
 *
 * THREAD SAFETY OF ALL METHOD OF THIS CLASS ARE UNDER QUESTION.
 */
trait VisorRenderer extends TableCellRenderer {
    /**
     * Convert data to string.
     *
     * @param data Cell content.
     * @return String representation of given object.
     */
    def toString(data: AnyRef) = {
        if (data == null)
            "n/a"
        else
            data.toString
    }
}
