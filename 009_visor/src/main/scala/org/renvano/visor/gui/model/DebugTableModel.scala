/*
 * Keeps a newest-first log of snapshots of VisorGuiModel.cindy for a debug table. Each TOP or
 * EVENTS update builds one row of eleven strings and prepends it. Past 1000 rows, the oldest row
 * is dropped.
 */
package org.renvano.visor.gui.model

import javax.swing.table.AbstractTableModel
import org.renvano.visor.visor._
import org.renvano.grid.util.scala.impl
import java.text.DateFormat
import java.util.Date
import org.renvano.grid.typedef.X
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorUpdateSource._

/**
 * Debug table model.
 */
class DebugTableModel extends AbstractTableModel with VisorTableModel {
    private final val MAX_ROWS = 1000

    /**
     * The whole immutable sequence is swapped on each change, never edited in place. The volatile
     * field makes the new one visible to readers on other threads.
     */
    @volatile private var rows = IndexedSeq.empty[Array[String]]

    private val fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM)

    private val lsnr = (src: VisorUpdateSource) => {
        val m = VisorGuiModel.cindy

        val newRow = Array(
            fmt.format(new Date(m.lastUpdate)),
            m.isConnected.toString,
            m.uptime match {
                case None => "n/a"
                case Some(x) => X.timeSpan2HMS(x)
            },
            m.nodes.size.toString,
            m.hosts.size.toString,
            m.cpus.toString,
            m.events.length.toString,
            m.historyByTime.length.toString,
            formatDouble(m.avgCpuLoadPct) + "%",
            formatDouble(m.avgFreeHeapPct) + "%",
            X.timeSpan2HMS(m.avgUpTime)
        )

        // Newest row goes first; the oldest one is dropped once the limit is reached.
        val full = rows.size == MAX_ROWS

        rows = if (full) newRow +: rows.init else newRow +: rows

        if (full) fireTableDataChanged() else fireTableRowsInserted(0, 0)
    }

    // Registration runs in the constructor with this instance as the owner, so rows start arriving
    // as soon as the model exists.
    VisorGuiModel.cindy.register(this, TOP, lsnr)
    VisorGuiModel.cindy.register(this, EVENTS, lsnr)

    @impl def getRowCount: Int = rows.size

    @impl def getColumnCount = 11

    /**
     * Column indexes follow the element order of newRow built in lsnr.
     */
    @impl def getValueAt(row: Int, col: Int): String = rows(row)(col)

    @impl def cellRenderer(col: Int) = new VisorTextCellRenderer

    @impl def isColumnSortable(col: Int) = true

    @impl def isColumnDraggable(col: Int) = true

    @impl def getToolTipText(col: Int) = null

    /**
     * These cases cover exactly the 11 columns from getColumnCount; any other index throws a
     * MatchError.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Timestamp"
            case 1 => "Connected"
            case 2 => "Uptime"
            case 3 => "Nodes"
            case 4 => "Hosts"
            case 5 => "CPUs"
            case 6 => "Events"
            case 7 => "History"
            case 8 => "Avg CPU Load"
            case 9 => "Avg Free Heap"
            case 10 => "Avg UpTime"
        }
    }

    /**
     * Rows are replaced with an empty sequence, and a full data-changed event lets views drop
     * every row at once.
     */
    def clear() {
        rows = IndexedSeq.empty[Array[String]]

        fireTableDataChanged()
    }
}
