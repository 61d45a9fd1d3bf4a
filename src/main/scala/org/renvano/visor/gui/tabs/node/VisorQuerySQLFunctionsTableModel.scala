package org.renvano.visor.gui.tabs.node

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterableTableModel

import javax.swing.table.TableCellRenderer

/**
 * Table model for SQL functions.
 */
class VisorQuerySQLFunctionsTableModel extends VisorFilterableTableModel {
    /** All values. */
    private[this] var rows: Seq[String] = Seq.empty[String]

    /**
     * @return Renderer for selection key.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new VisorTextCellRenderer(
            leftPadding = 2,
            selected = (row: Int) => {
                filterRange(row, col)
            }
        )
    }

    /**
     * @param row Row index.
     * @return Selection key for given `row`.
     */
    @impl def selectionKeyAt(row: Int): String = rows(row)

    /**
     * @param row Row index in model.
     * @param col Column index in model.
     * @return Value for given column and row.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): String = rows(row)

    /**
     * @param col Column index in model.
     */
    @impl def getToolTipText(col: Int): String =
        VisorGuiUtils.xmlElementToString(
            <html><b>Function</b>{SORT_TOOLTIP_HTML}</html>)

    /**
     * @return Un-filtered row count.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 1

    /** @inheritdoc */
    override def getColumnName(col: Int): String = "Function"

    /**
     * @param values List of SQL functions available in cluster.
     */
    def updateModel(values: Array[String]) {
        VisorGuiUtils.eventQueue {
            rows = values.toSeq

            notifyTableDataChanged()
        }
    }

    /**
     * @param row Row index in model.
     */
    @impl protected def textToFilter(row: Int): String = rows(row)
}
