/*
 * Feeds a nine-column Swing nodes table from node snapshots taken from VisorGuiModel.cindy.
 * updateModel builds rows on the calling thread from the nodes that pass filter. It then swaps
 * them in on the event queue and restores the selection by node UUID. filterRow gives per-column
 * match offsets for the ID, IP and OS columns, which those columns' renderers use for
 * highlighting. Construction registers for preference and TOPOLOGY updates, so cleanup must be
 * called to undo both.
 */
package org.renvano.visor.gui.nodes.panels

import com.jidesoft.grid.SortableTableModel
import javax.swing.table.TableCellRenderer

import java.util.{Comparator, UUID}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.pref.VisorPreferences

import scala.collection.mutable.{ArrayBuffer, HashSet => MSet}

/**
 * Nodes table model.
 *
 * @param filter Initial value of table filter.
 */
final class VisorNodesTableModel(
    var filter: (VisorNode) => Boolean = (_) => true
) extends VisorFilterableTableModel(3) {
    // filter is a public var, so this check covers only the constructor value; later assignments
    // take effect on the next updateModel.
    assert(filter != null)

    /** Node ID8 renderer. */
    private[this] val idRend = new VisorNodeId8CellRenderer(
        row => (subStringIndex(row)(0), filterLen)
    )

    /** Node IP address renderer. */
    private[this] val ipRend = new VisorTextCellRenderer(
        highlight = row => (subStringIndex(row)(1), filterLen),
        copyable = false
    )

    /** OS information renderer. */
    private[this] val osRend = new VisorOSInfoCellRenderer(
        row => (subStringIndex(row)(2), filterLen)
    )

    /** Table rows. */
    @volatile private[this] var rows = ArrayBuffer.empty[Array[Any]]

    // Refresh heat map renderers when their preferences change.
    VisorPreferences.register(this, Set(
        "renderers.cpu.load",
        "renderers.gc.load",
        "renderers.free.heap"
    ),
        (pref: String) => {
            // Maps a heat-map preference key to the column it styles; unknown keys give -1 and are
            // skipped by the col > 0 test.
            val col = pref match {
                case "renderers.cpu.load" => 5
                case "renderers.gc.load" => 6
                case "renderers.free.heap" => 7
                case _ => -1
            }

            // cellRenderer builds a fresh heat-map renderer, so it reads the changed preference.
            val tbl = sortableTable

            if (col > 0 && tbl != null)
                tbl.getColumnModel.getColumn(col).
                    setCellRenderer(cellRenderer(col))
        }
    )

    /**
     * Always empty; matching is done per column in filterRow instead.
     */
    @impl protected[this] def textToFilter(row: Int): String = ""

    /**
     * Returns the offset of filterString in the lowercased ID, IP and OS text, or -1 when absent.
     * The result is in the order read by subStringIndex(row)(0..2) in the renderers. The ID text
     * is cut to eight characters, so only ID8 matches count. For example, "a1b2c3d4-..." with
     * filter "b2" gives 2 at index 0.
     */
    override protected def filterRow(row: Int): Array[Int] = {
        def toStr(v: AnyRef) = v.toString.toLowerCase

        Array(
            toStr(idRend.toString(unfilteredValueAt(row, 0))).take(8).indexOf(filterString),
            toStr(ipRend.toString(unfilteredValueAt(row, 1))).indexOf(filterString),
            toStr(osRend.toString(unfilteredValueAt(row, 8))).indexOf(filterString)
        )
    }

    /**
     * Only the ID8 column gets a custom comparator; None leaves the other columns to default
     * sorting.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] =
        if (col == 0) NODE_ID8_COMPARATOR else None

    @impl def getToolTipText(col: Int) = col match {
        case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
        case 2 => "<html><b>Timestamp Of Node Start</b>" + SORT_TOOLTIP
        case 3 => "<html><b>Up Time Of Node, DD:HH:MM</b>" + SORT_TOOLTIP
        case 4 => "<html><b>Number Of CPUs Available To Node's JVM Process</b>" + SORT_TOOLTIP
        case 5 => "<html><b>CPU Load In % For Node's JVM Process</b>" + SORT_TOOLTIP
        case 6 => "<html><b>GC Load In % For Node's JVM Process</b>" + SORT_TOOLTIP
        case 7 => "<html><b>Free Heap In % For Node's JVM Process</b>" + SORT_TOOLTIP
        case 8 => "<html><b>OS Information For Node's Host</b>" + SORT_TOOLTIP
    }

    /**
     * Fixed pixel widths; the OS column takes whatever width the first eight leave.
     */
    override def columnWidth(col: Int) = col match {
        case 0 => 100 // Node ID8.
        case 1 => 150 // IP address.
        case 2 => 150 // Start time.
        case 3 => 115 // Up time.
        case 4 => 60  // CPUs.
        case 5 => 105 // %CPU.
        case 6=> 105  // GC.
        case 7 => 105  // Heap.
        case 8=> remainingColumnWidth(8)  // OS information.
    }

    override def getColumnName(col: Int) = col match {
        case 0 => "Node, ID8"
        case 1 => "Node IP"
        case 2 => "Start Time"
        case 3 => "Up Time"
        case 4 => "CPUs"
        case 5 => "CPU Load, %"
        case 6 => "GC Load, %"
        case 7 => "Free Heap, %"
        case 8 => "OS Information"
    }

    /**
     * Reads straight from the volatile rows reference, which updateModel replaces whole rather
     * than mutating.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): AnyRef =
        rows(row)(col).asInstanceOf[AnyRef]

    @impl def unfilteredRowCount: Int = rows.size

    /**
     * Update nodes model with latest nodes data snapshot.
     */
    def updateModel() {
        // Table can be allocated only after visor started.
        if (sortableTable != null) {
            // One snapshot per call; rows are sized to all nodes even though the filter may drop
            // some.
            val nodes = VisorGuiModel.cindy.nodes()

            // Table data.
            val newRows = new ArrayBuffer[Array[Any]](nodes.size)

            // Collect rows of nodes accepted by filter.
            nodes.filter(filter).foreach(n => {
                val m = n.metrics

                val usdMem = m.heapMemoryUsed
                val maxMem = m.heapMemoryMaximum

                // Integer percentage of free heap, e.g. used 250 and maximum 1000 gives (1000 -
                // 250) * 100 / 1000 = 75.
                val freeHeapPct = (maxMem - usdMem) * 100 / maxMem

                // Index order must match getColumnName and cellRenderer; index 0 holds the UUID
                // used by the ID8 comparator and by selection restore.
                newRows += Array(
                    n.id,                   // 0 Node ID8.
                    n.ipCanonical,          // 1 IP address.
                    n.startTime,            // 2 Start time.
                    n.upTime,               // 3 Up time.
                    n.cpus,                 // 4 CPUs.
                    m.curCpuLoad * 100,     // 5 %CPU.
                    m.curGcCpuLoad * 100,   // 6 GC.
                    freeHeapPct,            // 7 Heap.
                    Array(n.os, n.host.osName) // 8 OS Information.
                )
            })

            // Skips the Swing round trip when the table was empty and stays empty.
            if (rows.nonEmpty || newRows.nonEmpty) {
                // Later set rows in Swing thread.
                eventQueue {
                    // The selection is read in view indices and mapped through getActualRowAt into
                    // the old rows before they are replaced, keyed by UUID because row positions
                    // change.
                    val selMdl = sortableTable.getSelectionModel

                    // Preserve selection.
                    val curSel = MSet.empty[UUID]

                    (0 until rows.size).
                        filter(selMdl.isSelectedIndex(_)).
                        foreach(idx => curSel += rows(sortableTable.getActualRowAt(idx))(0).asInstanceOf[UUID])

                    // The rows must be swapped and the table notified before reselecting, since
                    // visual positions are computed against the new data.
                    compoundUpdate {
                        // Update model.
                        rows = newRows

                        notifyTableDataChanged()

                        if (curSel.nonEmpty) {
                            // Marks the clear-and-reselect as one adjusting sequence, so listeners
                            // can wait for the final state.
                            selMdl.setValueIsAdjusting(true)

                            try {
                                sortableTable.clearSelection()

                                // getVisualRowAt turns a model row into its sorted view row, which
                                // is what the selection model indexes.
                                val m = sortableTable.getModel.asInstanceOf[SortableTableModel]

                                (0 until rows.size).
                                    filter(row => curSel.contains(rows(row)(0).asInstanceOf[UUID])).
                                    map(m.getVisualRowAt).
                                    foreach(vi => selMdl.addSelectionInterval(vi, vi))
                            }
                            finally {
                                // Reset in finally so a failure while reselecting cannot leave the
                                // model stuck in adjusting mode.
                                selMdl.setValueIsAdjusting(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Select nodes in UI.
     *
     * @param nids Subset of nodes.
     */
    def select(nids: Seq[UUID]) {
        // Reads sortableTable once so the null test and later use see the same table.
        val tbl = sortableTable

        // Table can be allocated only after visor started.
        if (tbl != null) {
            val mdl = tbl.getSelectionModel

            mdl.setValueIsAdjusting(true)

            try {
                // An empty nids leaves the current selection as it is instead of clearing it.
                if (nids.nonEmpty) {
                    tbl.clearSelection()

                    // Node IDs are matched against model rows and converted to view rows, as in
                    // updateModel.
                    val m = tbl.getModel.asInstanceOf[SortableTableModel]

                    (0 until rows.size).
                        filter(row => nids.contains(rows(row)(0).asInstanceOf[UUID])).
                        map(m.getVisualRowAt).
                        foreach(vi => mdl.addSelectionInterval(vi, vi))
                }
            }
            finally {
                mdl.setValueIsAdjusting(false)
            }
        }
    }

    def cleanup() {
        // Undoes both registrations made at construction, so no further topology or preference
        // callbacks reach this model.
        VisorGuiModel.cindy.unregister(this)
        // Unregister this table as preferences listener.
        VisorPreferences.unregister(this)
    }

    /**
     * Must agree with the nine row fields and the match cases in the column methods.
     */
    @impl def getColumnCount(): Int = 9

    /**
     * Columns 0, 1 and 8 return shared renderers that carry the filter highlight; the others are
     * built anew on each call.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => idRend
        case 1 => ipRend
        case 2 => new VisorTimeStampCellRenderer("<b>Node Started</b> &#10159; ")
        case 3 => new VisorTimeRangeCellRenderer("<b>Node Up Time</b> &#10159; ")
        case 4 => new VisorTextCellRenderer(copyable = false)
        case 5 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))
        case 6 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.gc.load"))
        case 7 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap"))
        case 8 => osRend
    }

    // Fills the table once at construction, then refreshes on every TOPOLOGY event from the model.
    updateModel()

    VisorGuiModel.cindy.register(this, TOPOLOGY, _ => updateModel())
}
