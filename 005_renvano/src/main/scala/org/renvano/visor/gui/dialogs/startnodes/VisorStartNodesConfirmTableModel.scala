/*
 * Holds one row per host for a confirmation table shown before nodes are started or restarted, and
 * exposes the host, its running count and the count to start through the Swing table model. Rows
 * are appended one at a time on the event dispatch thread through addRow, which notifies listeners
 * of each insertion. The restart flag changes only the wording of column 2's header and tooltip.
 * Column 2 cells equal to zero get a warning, and allRowsHaveStartingNodes reports whether any
 * such row exists.
 */
package org.renvano.visor.gui.dialogs.startnodes

import javax.swing.SwingUtilities
import scala.collection.mutable.Buffer
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.common.renderers.VisorWarningCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.grid.util.scala.impl

/**
 * Confirmation table model.
 */
final class VisorStartNodesConfirmTableModel(restart: Boolean) extends AbstractTableModel with VisorTableModel {
    /** Model rows: host, number of running nodes, number of nodes to start. */
    private[this] val rows = Buffer.empty[(String, Int, Int)]

    @impl def getRowCount(): Int = rows.size

    @impl def getColumnCount(): Int = 3

    /** Warns on hosts where no node is going to be started. */
    @impl def cellRenderer(col: Int): VisorWarningCellRenderer =
        // The && short-circuits, so the cast to Int runs only for column 2 cells and never touches
        // the host String.
        new VisorWarningCellRenderer((data: Any) => col == 2 && data.asInstanceOf[Int] == 0)

    @impl def getValueAt(rowIdx: Int, colIdx: Int): AnyRef = {
        rows(rowIdx) match {
            case (host, running, started) =>
                colIdx match {
                    case 0 => host
                    // Counts are boxed because the model returns objects, so column 1 of row (h,
                    // 2, 0) yields a boxed 2.
                    case 1 => running.asInstanceOf[AnyRef]
                    case 2 => started.asInstanceOf[AnyRef]
                    case _ =>
                        assert(false)

                        ""
                }
        }
    }

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "Host to start nodes on"
            case 1 => "Number of nodes already running on this host"
            case 2 => "Number of nodes being " + (if (restart) "restarted" else "started")
            case _ =>
                assert(false)

                ""
        }

    override def columnWidth(col: Int): Int =
        col match {
            case 0 => -400
            case 1 => 55
            case 2 => 55
            case _ =>
                assert(false)

                0
        }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Host"
            case 1 => "Running"
            case 2 => if (restart) "To Be Restarted" else "To Be Started"
            case _ =>
                assert(false)

                ""
        }

    /**
     * Add row to a table model
     *
     * @param row Row for convert to table model from.
     */
    def addRow(row: (String, Int, Int)) {
        // Rows are changed without locking, so additions must happen on the thread where the table
        // reads them.
        assert(SwingUtilities.isEventDispatchThread)

        rows += row

        // The new row is always last, so the inserted range is one index: the third add fires (2,
        // 2).
        fireTableRowsInserted(rows.size - 1, rows.size - 1)
    }

    /**
     * @return {@code True} if every host has at least one node to be started.
     */
    def allRowsHaveStartingNodes: Boolean = {
        // Returns false at the first row with zero to start; an empty model has no such row and
        // yields true.
        for ((_, _, started) <- rows)
            if (started == 0)
                return false

        true
    }
}
