package org.renvano.visor.gui.common.renderers

import javax.swing.table.TableCellRenderer

/**
 * Common trait for renderers in Visor.
 */
trait VisorRenderer extends TableCellRenderer {
    /**
     * @param data Cell value.
     */
    def toString(data: AnyRef): String = if (data == null) "n/a" else data.toString
}
