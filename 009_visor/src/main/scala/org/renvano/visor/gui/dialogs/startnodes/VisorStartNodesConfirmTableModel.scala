/*
 * Backs a three-column Swing confirmation table that lists, for each host, how many nodes are
 * already running and how many are about to be started, or restarted when the constructor flag is
 * set. Rows are added one at a time on the event dispatch thread through addRow. The header names,
 * tooltips, widths and getValueAt all use the same column order: host, running, to start. The
 * renderer flags a zero in the last column, and allRowsHaveStartingNodes reports whether any row
 * has such a zero.
 */
package org.renvano.visor.gui.dialogs.startnodes

import javax.swing.SwingUtilities._
import javax.swing.table._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorWarningCellRenderer
import org.renvano.visor.gui.common.table.{VisorSortableTableModel, VisorTableModel}

import scala.collection.mutable.Buffer

/**
 * Confirmation table model.
 */
final class VisorStartNodesConfirmTableModel(restart: Boolean) extends AbstractTableModel with VisorTableModel
with VisorSortableTableModel {
    /**
     * The buffer keeps rows in insertion order, and tuple fields 1, 2 and 3 map directly to
     * columns 0, 1 and 2.
     */
    private[this] val rows = Buffer.empty[(String /*Host*/, Int /*Running*/, Int /*To be started*/)]

    /**
     * @param col Column index in the model.
     * @return `True` if this column is draggable.
     */
    @impl def isColumnDraggable(col: Int) = true

    /**
     * @param col Column index in the model.
     * @return `True` if this column is sortable.
     */
    @impl def isColumnSortable(col: Int): Boolean = true

    @impl def getRowCount(): Int = rows.size

    @impl def getColumnCount() = 3

    /**
     * @param col Column index.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int) = new VisorWarningCellRenderer((data: AnyRef) => col == 2 && data.asInstanceOf[Int] == 0)

    @impl def getValueAt(rowIdx: Int, colIdx: Int): AnyRef = {
        val (host, running, started) = rows(rowIdx)

        colIdx match {
            case 0 => host
            // The counts are boxed because the Swing accessor must return AnyRef.
            case 1 => Int.box(running)
            case 2 => Int.box(started)
            case _ =>
                assert(false)

                ""
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "Host to start nodes on"
            case 1 => "Number of nodes already running on this host"
            case 2 => "Number of nodes being " + (if (restart) "restarted" else "started")

            case _ =>
                assert(false)

                ""
        }
    }

    /**
     * @param col Column index.
     * @return Initial column width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -400
            case 1 => 55
            case 2 => 55

            case _ =>
                assert(false)

                0
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Host"
            case 1 => "Running"
            case 2 => if (restart) "To Be Restarted" else "To Be Started"

            case _ =>
                assert(false)

                ""
        }
    }

    /**
     * @param row Row data.
     */
    def addRow(row: (String, Int, Int)) {
        // Changing the buffer or firing events off the event dispatch thread would race with the
        // table reading rows.
        assert(isEventDispatchThread)

        rows += row

        // For example, after the third addRow the size is 3, so the change is reported as rows 2
        // to 2 inserted.
        fireTableRowsInserted(rows.size - 1, rows.size - 1)
    }

    /**
     * @return `True` if every row has at least one node to start.
     */
    def allRowsHaveStartingNodes: Boolean = {
        // Null rows are skipped, and the non-local return exits at the first zero count, so an
        // empty model yields true.
        rows.filter(_ != null).foreach(row => if (row._3 == 0) return false)

        true
    }
}
