package org.renvano.visor.gui.dialogs.startnodes

import javax.swing.SwingUtilities
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorWarningCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel

import scala.collection.mutable.Buffer

/**
 * Table model for start nodes confirmation.
 */
final class VisorStartNodesConfirmTableModel(restart: Boolean) extends AbstractTableModel with VisorTableModel {
    /** Rows data. */
    private[this] val rows = Buffer.empty[VisorStartNodesConfirmRow]

    // Implementation of AbstractTableModel abstract methods.

    @impl def getRowCount = rows.size

    @impl def getColumnCount = 3

    // Implementation of VisorTableModel abstract methods.

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 2 => new VisorWarningCellRenderer((data: Any) => data.asInstanceOf[Int] == 0)
        case _ => new VisorTextCellRenderer(wrapText = false)
    }

    @impl def valueAt(rowIdx: Int, colIdx: Int) = {
        val row = rows(rowIdx)

        colIdx match {
            case 0 => row.host
            case 1 => row.running
            case 2 => row.toStart

            case _ => assert(false); ""
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "Host to start nodes on"
            case 1 => "Number of nodes already running on this host"
            case 2 => "Number of nodes being " + (if (restart) "restarted" else "started")

            case _ => assert(false); ""
        }
    }

    override def columnWidth(col: Int) = col match {
        case 0 => -400
        case 1 | 2 => 55

        case _ => assert(false); 0
    }

    override def getColumnName(col: Int) = col match {
        case 0 => "Host"
        case 1 => "Running"
        case 2 => if (restart) "To Be Restarted" else "To Be Started"

        case _ => assert(false); ""
    }

    /**
     * Update visor starting nodes configuration row.
     *
     * @param row Row to update.
     */
    def updateRow(row: (String, Int, Int)) {
        assert(SwingUtilities.isEventDispatchThread)

        val ix = rows.indexWhere(_.host.equalsIgnoreCase(row._1))

        row._3 match {
            case -2 =>
                rows(ix) =
                    new VisorStartNodesConfirmRow(xmlElementToString(
                        <html><b>Failed to resolve host address:</b> {row._1}</html>
                    ), 0, 0)

            case -1 =>
                rows(ix) =
                    new VisorStartNodesConfirmRow(xmlElementToString(
                        <html><b>Unknown host:</b> {row._1}</html>
                    ), 0, 0)

            case _ =>
                rows(ix) = new VisorStartNodesConfirmRow(row._1, row._2, row._3)
        }

        fireTableRowsUpdated(ix, ix)
    }

    /**
     * Add starting nodes configuration row to table.
     *
     * @param row Row to add.
     */
    def addRow(row: (String, Int, Int)) {
        assert(SwingUtilities.isEventDispatchThread)

        rows += new VisorStartNodesConfirmRow(row._1, row._2, row._3)

        fireTableRowsInserted(rows.size - 1, rows.size - 1)
    }

    def allRowsHaveStartingNodes: Boolean = {
        rows.foreach(row => if (row.toStart == 0) return false)

        true
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).host
}
