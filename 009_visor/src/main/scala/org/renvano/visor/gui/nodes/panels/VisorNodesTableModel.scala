/*
 * Builds a nine-column node table from the GUI model's node list, keeping only nodes that pass the
 * constructor predicate, and keeps it current. Each TOP update from cindy runs onGuiModelUpdate.
 * It copies the nodes into new row arrays, then on the event queue swaps them in, fires table
 * events and restores the user's selection by node id through the sort mapping. The node ID, IP
 * and OS columns take part in text filtering, and their renderers highlight the match position
 * that filterRow computes. Preference changes replace the renderers of columns 5 to 7, and
 * removeListeners detaches both registrations.
 */
package org.renvano.visor.gui.nodes.panels

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.{VisorTimeRangeCellRenderer, VisorTimeStampCellRenderer, VisorHeatMapPercentCellRenderer, VisorTextCellRenderer, VisorNodeId8CellRenderer, VisorOsInfoCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.{VisorUpdateSource, VisorNode}
import VisorUpdateSource._
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.nodes.NodeIdView
import org.renvano.visor.gui.pref.VisorPreferences
import java.util.UUID
import javax.swing.table.TableCellRenderer
import collection.mutable.{ArrayBuffer, HashSet}
import com.jidesoft.grid.SortableTableModel

/**
 * Nodes table model.
 */
final class VisorNodesTableModel(val filter: (VisorNode) => Boolean = (n) => true) extends VisorFilterableTableModel(3) {
    // The default predicate accepts every node.
    assert(filter != null)

    /**
     * The three filterable renderers are kept as fields because filterRow also uses them to turn
     * cell values into text. Slots 0, 1 and 2 of subStringIndex follow the order of the array
     * filterRow returns.
     */
    private[this] val idRend = new VisorNodeId8CellRenderer(row => (subStringIndex(row)(0), filterLen))
    private[this] val ipRend = new VisorTextCellRenderer(isStyled = false, highlight = row => (subStringIndex(row)(1), filterLen))
    private[this] val osRend = new VisorOsInfoCellRenderer(row => (subStringIndex(row)(2), filterLen))

    /** Rows data. */
    @volatile private[this] var rows = ArrayBuffer.empty[Array[Any]]

    // Add preferences listener.
    VisorPreferences.register(this, Set(
        "renderers.cpu.load",
        "renderers.gc.load",
        "renderers.free.heap"
    ), (key) => {
        // Maps a heat-map preference key to its column. Any other key gives -1, which the check
        // below ignores.
        val col = key match {
            case "renderers.cpu.load" => 5
            case "renderers.gc.load" => 6
            case "renderers.free.heap" => 7
            case _ => -1
        }
        val tbl = sortableTable

        if (col > 0 && tbl != null)
            // cellRenderer builds a new heat-map renderer that reads the changed preference, so
            // the column picks up the new thresholds.
            tbl.getColumnModel.getColumn(tbl.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
    })

    // Add GUI model listener.
    cindy.register(this, TOP, _ => onGuiModelUpdate())

    // Initial fill. It does nothing until both sortableTable and dynamicListener exist.
    onGuiModelUpdate()

    /**
     * Method for accessing unfiltered data from subclasses.
     *
     * @param row Row index.
     * @param col Column index.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): AnyRef = {
        // The row index here is a model index into rows, not a sorted view position. Columns
        // follow the order built in onGuiModelUpdate.
        rows(row)(col).asInstanceOf[AnyRef]
    }

    /**
     * Method to get access to unfiltered row count from subclasses.
     */
    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    /**
     * Filters single table row.
     *
     * @param row Row to check.
     * @return `Array` with the position of the filter string in each filtered column,
     *         -1 where it is not found.
     */
    override protected def filterRow(row: Int): Array[Int] = {
        Array(
            idRend.toString(unfilteredValueAt(row, 0)).toLowerCase.indexOf(filterString),
            ipRend.toString(unfilteredValueAt(row, 1)).toLowerCase.indexOf(filterString),
            osRend.toString(unfilteredValueAt(row, 8)).toLowerCase.indexOf(filterString)
        )
    }

    /**
     * Returns the text to filter per row.
     *
     * @param row Row index.
     */
    @impl protected[this] def textToFilter(row: Int) = ""

    /**
     * Get tooltip for table header.
     *
     * @param col Column index.
     */
    @impl def getToolTipText(col: Int): String = {
        // Indices outside 0 to 8 throw a MatchError, as in the other column switches.
        col match {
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
    }

    /**
     * Gets column width.
     *
     * @param col Column index.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100 // Node, ID8.
            case 1 => 150 // Node IP.
            case 2 => 150 // Timestamp.
            case 3 => 115 // Up Time.
            case 4 => 60 // CPUs.
            case 5 => 105 // CPU Load.
            case 6 => 105 // GC Load.
            case 7 => 105 // Free Heap.
        // Derived from main frame width and widths of the other columns.
            case 8 =>
                // Returns the negated width left over after columns 0 to 7 and a 25-pixel margin.
                // With a 1200-pixel frame, columns 0 to 7 sum to 890, so it returns -(1200 - 890 -
                // 25) = -285.
                -(VisorPreferences.getMainFrameSize.width -
                    ((0: Int) /: (0 to 7))(_ + columnWidth(_)) - 25) // OS Information.
        }
    }

    /**
     * Gets column name.
     *
     * @param col Column index.
     */
    override def getColumnName(col: Int): String = {
        col match {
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
    }

    /**
     * Gets cell renderer for specified column.
     *
     * @param col Column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => idRend // Node, ID8.
            case 1 => ipRend // Node IP.
            // Columns 2 to 7 get a fresh renderer on each call, so heat maps are read from the
            // preferences at that moment.
            case 2 => new VisorTimeStampCellRenderer("<b>Node Started</b> &#10159; ") // Timestamp.
            case 3 => new VisorTimeRangeCellRenderer("<b>Node Up Time</b> &#10159; ") // Up Time.
            case 4 => new VisorTextCellRenderer(isStyled = false) // CPUs.
            case 5 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))// CPU Load.
            case 6 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.gc.load")) // GC Load.
            case 7 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap")) // Free Heap.
            case 8 => osRend // OS Information.
        }
    }

    /**
     * Gets columns count.
     */
    @impl def getColumnCount(): Int = 9

    /**
     * Returns `true` (all columns in nodes model are draggable).
     *
     * @param col Column index.
     */
    @impl def isColumnDraggable(col: Int) = true

    /**
     * Returns `true` (all columns in nodes model are sortable).
     *
     * @param col Column index.
     */
    @impl def isColumnSortable(col: Int) = true

    /**
     * Updates this table model with given collection of data.
     */
    def onGuiModelUpdate() {
        // Reads both fields once so that the later event-queue closure works with the same table
        // and listener.
        val tbl = sortableTable
        val lsnr = dynamicListener

        if (tbl == null || lsnr == null)
            return

        val nodes = cindy.nodes

        // Capacity is the size of the unfiltered node list, an upper bound on the number of rows.
        val newRows = new ArrayBuffer[Array[Any]](nodes.size)

        nodes.filter(filter).foreach(n => {
            val m = n.metrics

            val usdMem: Double = m.heapMemoryUsed
            val maxMem: Double = m.heapMemoryMaximum

            // For example, 256 used out of 1024 maximum gives (1024 - 256) * 100 / 1024 = 75.
            val freeHeapPct = (maxMem - usdMem) * 100 / maxMem

            // Cell order must match getColumnName. Loads are scaled to percent, and the OS cell
            // holds a pair of node OS and host OS name.
            newRows += Array[Any](
                new NodeIdView(n.id),
                n.ipCanonical,
                n.startTime,
                n.upTime,
                n.cpus,
                m.curCpuLoad * 100,
                m.curGcCpuLoad * 100,
                freeHeapPct,
                Array(n.os, n.host.osName))
        })

        // When both the old and new row sets are empty there is nothing to repaint, so no event is
        // queued.
        if (rows.nonEmpty || newRows.nonEmpty) {
            VisorGuiUtils.eventQueue {
                // Runs on the Swing event queue, so the swap of rows and the table events happen
                // on the UI thread.
                val selMdl = tbl.getSelectionModel

                val curSel = HashSet.empty[UUID]

                (0 until rows.size).foreach(i => {
                    if (selMdl.isSelectedIndex(i))
                        // Selection indices are visual positions. getActualRowAt maps each one to
                        // a model row of the old rows, so node ids are captured before the swap.
                        curSel += rows(tbl.getActualRowAt(i))(0).asInstanceOf[NodeIdView].nid
                })

                // The updating/updated pair brackets the change, and the finally block ensures
                // updated(true) runs even if an event handler throws.
                lsnr.updating()

                try {
                    // A change in row count needs a full data-changed event; otherwise an update
                    // over all rows is enough.
                    val rowCountChanged = rows.length != newRows.length

                    rows = newRows

                    if (rowCountChanged)
                        fireTableDataChanged()
                    else
                        // newRows is never empty here: the earlier guard means at least one set is
                        // non-empty, and equal lengths make both non-empty.
                        fireTableRowsUpdated(0, newRows.length - 1)

                    if (curSel.nonEmpty) {
                        // setValueIsAdjusting groups the clear and the re-adds, so selection
                        // listeners see one final change.
                        selMdl.setValueIsAdjusting(true)

                        try {
                            selMdl.clearSelection()

                            val m = tbl.getModel.asInstanceOf[SortableTableModel]

                            (0 until rows.size).foreach(i => {
                                if (curSel.contains(rows(i)(0).asInstanceOf[NodeIdView].nid)) {
                                    // Converts the model index in the new rows to its current
                                    // sorted position before selecting it.
                                    val vi = m.getVisualRowAt(i)

                                    selMdl.addSelectionInterval(vi, vi)
                                }
                            })
                        }
                        finally {
                            selMdl.setValueIsAdjusting(false)
                        }
                    }
                }
                finally {
                    lsnr.updated(true)
                }
            }
        }
    }

    /**
     * Select by node id.
     *
     * @param nids Node ids.
     */
    def select(nids: Seq[UUID]) {
        val tbl = sortableTable

        if (tbl != null) {
            val mdl = tbl.getSelectionModel

            // An empty nids leaves the current selection untouched rather than clearing it.
            mdl.setValueIsAdjusting(true)

            try {

                if (nids.nonEmpty) {
                    mdl.clearSelection()

                    val m = tbl.getModel.asInstanceOf[SortableTableModel]

                    (0 until rows.size).foreach(i => {
                        // Seq.contains scans nids once for each row.
                        if (nids.contains(rows(i)(0).asInstanceOf[NodeIdView].nid)) {
                            val vi = m.getVisualRowAt(i)

                            mdl.addSelectionInterval(vi, vi)
                        }
                    })
                }
            }
            finally {
                mdl.setValueIsAdjusting(false)
            }
        }
    }

    /**
     * Removes model listener.
     */
    @impl def removeListeners() {
        // Both registrations were made with this as the key, so this detaches the model and
        // preference listeners.
        cindy.unregister(this)

        VisorPreferences.unregister(this)
    }

}
