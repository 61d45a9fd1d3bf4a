package org.renvano.visor.gui.model

import java.util.Date
import java.text.DateFormat
import javax.swing.table.AbstractTableModel

import org.renvano.grid.typedef._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.visor._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model.data._

/**
 * Visor debug tab data model.
 */
private class DebugTableModel extends AbstractTableModel with VisorTableModel {
    /** Max rows. */
    private[this] final val MAX_ROWS = 1000

    /** Rows. */
    @volatile private[this] var rows = IndexedSeq.empty[VisorDebugTableRow]

    /** Date format. */
    private[this] val fmt = DateFormat.getTimeInstance(2)

    /** Update listener. */
    private[this] val lsnr = (sType: VisorUpdateSource.Value) => {
        val m = VisorGuiModel.cindy

        val (c, a, g) = m.cpuLoadPct(VisorGuiModel.cindy.nodeIds)
        val (age, avgUpTime) = m.upTime(VisorGuiModel.cindy.nodeIds)
        val (max, used, _) = m.heap(VisorGuiModel.cindy.nodeIds)

        // Free heap is a percentage of max, e.g. max 1000 and used 250 give 75%. A max of 0 gives
        // 0% instead of dividing by zero.
        val newRow = new VisorDebugTableRow(
            fmt.format(new Date(m.lastUpdate)),
            m.isConnected,
            "n/a",
            m.nodes.size,
            m.hosts.size,
            m.cpus,
            m.events.length,
            m.nodesHistoryByTime.length,
            formatDouble(c) + "%",
            formatDouble(a) + "%",
            formatDouble(g) + "%",
            formatDouble(if (max > 0) ((max - used) * 100.0) / max else 0.0) + "%",
            X.timeSpan2HMS(age),
            X.timeSpan2HMS(avgUpTime)
        )

        val full = rows.size == MAX_ROWS

        // Add new row at begin.
        this.rows = rows.size match {
            // At the cap of 1000 rows the oldest row (the last one) is dropped as the new one goes
            // in front, so the size never passes MAX_ROWS.
            case MAX_ROWS => newRow +: rows.init

            case _ => newRow +: rows
        }

        // The newest row always lands at index 0, so only that row is reported as inserted,
        // unless the oldest row was dropped too: then the whole table is refreshed.
        if (full) fireTableDataChanged() else fireTableRowsInserted(0, 0)
    }

    /**
     * Constructor.
     */
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, lsnr)
    // The same listener serves both sources, so every topology or events update adds one row.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, lsnr)

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount() = 14

    /**
     * @return Number of rows.
     */
    @impl def getRowCount() = rows.size

    /**
     * @param row Row index.
     * @param col Columns index.
     * @return Value at given row and column.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        // rows is read once here, so the row comes from one snapshot even if a concurrent update
        // replaces the sequence.
        val r = rows(row)

        // Column indices must match getColumnName. Any index outside 0 to 13 throws a MatchError.
        col match {
            case 0 => r.ts
            case 1 => r.connected
            case 2 => r.upTime

            case 3 => r.nodes
            case 4 => r.hosts
            case 5 => r.cpus
            case 6 => r.evts
            case 7 => r.history

            case 8 => r.cpuLoad
            case 9 => r.avgCupLoad
            case 10 => r.gcLoad
            case 11 => r.avgFreeHeap

            case 12 => r.age
            case 13 => r.avgUpTime
        }
    }

    /**
     * @param col Column index.
     */
    @impl def cellRenderer(col: Int): VisorTextCellRenderer = new VisorTextCellRenderer()

    /**
     * @param col Column index.
     */
    @impl def getToolTipText(col: Int): Null = null

    /**
     * Gets unique key for object at specified `actualRow`.
     *
     * @param actualRow Sequential number of object.
     * @return Unique key.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).ts

    /**
     * @param col Column index.
     * @return Column name.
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

            case 8 => "Cur CPU Load"
            case 9 => "Avg CPU Load"
            case 10 => "GC CPU Load"
            case 11 => "Avg Free Heap"

            case 12 => "Topology Age"
            case 13 => "Avg UpTime"
        }
    }

    /**
     * Clear model data.
     */
    def clear() {
        // The whole sequence is swapped in one write before views are told to reload.
        rows = IndexedSeq.empty[VisorDebugTableRow]

        notifyTableDataChanged()
    }
}
