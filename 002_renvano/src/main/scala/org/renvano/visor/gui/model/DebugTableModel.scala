/*
 * Keeps a rolling, newest-first log of grid statistics for a Swing table: a listener registered
 * with VisorGuiModel.cindy turns each TOP or EVENTS update into one 14-string row. The listener
 * rebuilds the row sequence and fires the matching table event. The getters then read cells
 * straight from that sequence. Column order in the row array must match getColumnName and
 * getColumnCount.
 */
package org.renvano.visor.gui.model

import java.text.DateFormat
import java.util.Date

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.visor._
import org.renvano.grid.typedef.X
import javax.swing.table.AbstractTableModel

/**
 * Table model that keeps one row of grid statistics per model update.
 * When table is full - 1000 rows, the oldest row is dropped.
 */
class DebugTableModel extends AbstractTableModel with VisorTableModel {
    /** Table rows. */
    @volatile private var rows = IndexedSeq.empty[Array[String]]

    /** Date format for output. */
    private val fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM)

    /** Adds a new statistics row on each update. */
    private val lsnr = (src: VisorUpdateSource.Value) => {
        // The three tuple reads below all take the same node id set, so the figures in one row
        // describe one topology.
        val m = VisorGuiModel.cindy
        val (c, a, g) = m.cpuLoadPct(VisorGuiModel.cindy.nodeIds())
        val (age, avgUpTime) = m.upTime(VisorGuiModel.cindy.nodeIds())
        val (max, used, _) = m.heap(VisorGuiModel.cindy.nodeIds())

        val newRow = Array[String](
            fmt.format(new Date(m.lastUpdate())),
            m.isConnected.toString,
            m.uptime() match {
                case None => "n/a"
                case Some(x) => X.timeSpan2HMS(x)
            },
            m.nodes().size.toString,
            m.hosts().size.toString,
            m.cpus.toString,
            m.events().length.toString,
            m.nodesHistoryByTime.length.toString,
            formatDouble(c) + "%",
            formatDouble(a) + "%",
            formatDouble(g) + "%",
            formatDouble(if (max > 0) (max - used) * 100.0 / max else 0.0) + "%",
            X.timeSpan2HMS(age),
            X.timeSpan2HMS(avgUpTime)
        )

        // Row 1000 fills the table, so the next update replaces the oldest row instead of growing
        // the table.
        val full = rows.size == 1000

        rows =
            if (full)
                // init drops the last element, which is the oldest row. For example, 1000 rows
                // become 999 plus the new one, keeping the size at 1000.
                newRow +: rows.init
            else
                newRow +: rows

        // Matches the prepend above: the new row is at index 0. When the oldest row was dropped
        // too, the whole table is refreshed.
        if (full) fireTableDataChanged() else fireTableRowsInserted(0, 0)
    }

    // The same listener is registered for both sources, so either kind of update adds a row.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, lsnr)
    VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, lsnr)

    @impl def getRowCount: Int = {
        rows.size
    }

    @impl def getColumnCount: Int = {
        // Fixed at 14 to match the row array length and the cases in getColumnName.
        14
    }

    @impl def getValueAt(row: Int, col: Int): String = {
        // Row 0 is always the newest update.
        rows(row)(col)
    }

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer

    @impl def isColumnSortable(col: Int): Boolean = {
        true
    }

    @impl def isColumnDraggable(col: Int): Boolean = {
        true
    }

    @impl def getToolTipText(col: Int) = null

    override def getColumnName(col: Int): String = {
        // A column outside 0 to 13 matches no case and throws a MatchError.
        col match {
            case 0 => "Timestamp"
            case 1 => "Connected"
            case 2 => "Uptime"
            case 3 => "Nodes"
            case 4 => "Hosts"
            case 5 => "CPUs"
            case 6 => "Events"
            case 7 => "History"
            case 8 => "Cur CPU Load"
            case 9 => "Avg CPU Load"
            case 10 => "GC CPU Load"
            case 11 => "Avg Free Heap"
            case 12 => "Topology Age"
            case 13 => "Avg UpTime"
        }
    }

    /**
     * Removes all rows from table.
     */
    def clear() {
        rows = IndexedSeq.empty[Array[String]]
        fireTableDataChanged()
    }
}
