/*
 * A cell renderer with an overridable hook that turns a cell value into its display text, by
 * default through toString.
 */
package org.renvano.visor.gui.common.table

import javax.swing.table.TableCellRenderer

trait VisorRenderer extends TableCellRenderer {
    /**
     * Text string that represents the cell value.
     *
     * @param data Cell value.
     * @return Text string that represents the cell value.
     */
    def toString(data: AnyRef): String = data.toString
}
