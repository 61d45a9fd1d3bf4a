/*
 * Keeps a rolling log of model metric snapshots for a Swing table. One listener is registered for
 * both topology and events updates. Each update builds a fourteen-string row from cindy's current
 * metrics and prepends it, so row 0 is always the newest. The list is capped, dropping the oldest
 * row when full. Table methods read cells from the current list, and clear empties it.
 */
package org.renvano.visor.gui.model

import org.renvano.visor.visor._
import org.renvano.grid.typedef.X
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.model.VisorGuiModel._
import java.util.Date
import java.text.DateFormat
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.grid.util.scala.impl

private class DebugTableModel extends AbstractTableModel with VisorTableModel {
    /**
     * Cap on retained rows; once reached, each new snapshot evicts the oldest, so the size stays
     * at 1000.
     */
    private[this] final val MAX_ROWS = 1000

    /**
     * The whole immutable sequence is replaced on each update rather than mutated, and volatile
     * makes the latest assignment visible to readers on other threads.
     */
    @volatile private[this] var rows = IndexedSeq.empty[Array[String]]
    private[this] val fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM)

    /** Prepends a snapshot of model metrics on every topology or events update. */
    private[this] val lsnr = (evt: Enumeration#Value) => {
        val m = cindy
        val (c, a, g) = m.cpuLoadPct(cindy.nodeIds)
        val (age, avgUpTime) = m.upTime(cindy.nodeIds: _*)
        val (max, used, _) = m.heap(cindy.nodeIds)

        // Cell order must match getColumnName. The free heap cell is (max - used) as a percentage
        // of max: max 1000 and used 250 give 75%, and a max of zero yields 0% instead of dividing
        // by zero.
        val newRow = Array(
            fmt.format(new Date(m.lastUpdate)),
            m.isConnected.toString,
            "n/a",
            m.nodes.size.toString,
            m.hosts.size.toString,
            m.cpus.toString,
            m.events.length.toString,
            m.nodesHistoryByTime.length.toString,
            formatDouble(c) + "%",
            formatDouble(a) + "%",
            formatDouble(g) + "%",
            formatDouble(if (max > 0) (max - used) * 100.0 / max else 0.0) + "%",
            X.timeSpan2HMS(age),
            X.timeSpan2HMS(avgUpTime)
        )

        val full = rows.size == MAX_ROWS

        rows = rows match {
            // With 1000 rows, init drops the last (oldest) row before the new row goes in front.
            case t if t.size == MAX_ROWS => newRow +: t.init
            case t => newRow +: t
        }

        if (full) fireTableDataChanged() else fireTableRowsInserted(0, 0)
    }

    // The same listener serves both sources, so either kind of update adds one row.
    cindy.register(this, VisorUpdateSource.TOPOLOGY)(lsnr)
    cindy.register(this, VisorUpdateSource.EVENTS)(lsnr)

    /**
     * @return Number of rows to display.
     */
    @impl def getRowCount() = rows.size

    /**
     * @return Number of columns to display.
     */
    @impl def getColumnCount() = 14

    /**
     * Gets name for given column index.
     *
     * @param col Column index (zero-based).
     * @return Column name.
     */
    override def getColumnName(col: Int) = {
        // There is no default case, so an index outside 0 to 13 raises a MatchError.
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
     * Gets value to display at given row and column.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value to display.
     */
    @impl def valueAt(row: Int, col: Int): String = rows(row)(col)

    /**
     * Gets cell renderer for given column.
     *
     * @param col Column index.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer

    /**
     * Gets tooltip for the column headers.
     *
     * @param col Column index.
     * @return Column tooltip text
     */
    @impl def getToolTipText(col: Int) = null

    /**
     * Clear data from model.
     */
    def clear() {
        rows = IndexedSeq.empty

        notifyTableDataChanged()
    }

    /**
     * Gets key for a selected item.
     * Should be implemented if table model support selection save/restore.
     *
     * @param actualRow Row index to convert to selection key.
     * @return Selection key for a specified ROW.
     */
    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow)(0)
}
