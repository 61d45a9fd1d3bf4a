/*
 * A Swing table of grid nodes that keeps the user's selection across data refreshes and tells
 * node-selection listeners when the set of selected node IDs changes. VisorNodesTable wraps a
 * NodesTableModel, which turns each VisorNode into an array of cell values: ID, IP and start time,
 * then either OS info (minimal layout) or up time, CPU load, free heap and OS info. Refreshes
 * arrive through updateRows on the event dispatch thread. The table rebuilds model rows only when
 * node IDs differ, restores the previous selection by ID, then runs one change check that fires a
 * VisorNodesSelectionEvent. Heat-map preference changes are registered when the model is built and
 * replace the renderer of the matching column.
 */
package org.renvano.visor.gui.nodes

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorSortableTableModel, VisorTable, VisorTableModel}
import org.renvano.visor.gui.model.{VisorGuiModel, VisorHost, VisorNode}
import org.renvano.visor.gui.pref.VisorPreferences

import com.jidesoft.grid.SortableTableModel

import java.awt.EventQueue
import java.util.UUID
import javax.swing.event._
import javax.swing.table._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Nodes table.
 *
 * @param nodes Initial nodes to show in the table.
 * @param minimal Whether or not minimal layout is used.
 */
class VisorNodesTable(nodes: Seq[VisorNode], minimal: Boolean = true)
    extends VisorTable(new NodesTableModel(nodes, minimal), debug = true) with VisorNodesSelector {
    /** IDs of nodes selected at last notification. */
    private[this] final var lastSelectedIds = ArrayBuffer.empty[UUID]

    /** Count of rows selected at last notification. */
    private[this] final var lastSelectedCnt = 0

    /** Whether to treat no selection as "all nodes". */
    private[this] val emptyAsAll = true

    // The model's preference callback reaches the column model through this back reference, which
    // can only be set once the superclass constructor has built the model with its initial rows.
    mdl.asInstanceOf[NodesTableModel].sortableTable = this

    // Table selection listener.
    getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        def valueChanged(evt: ListSelectionEvent) {
            // Intermediate events are ignored; because select() marks its whole batch as
            // adjusting, a multi-row restore produces a single check instead of one per row.
            if (!evt.getValueIsAdjusting)
                onTableSelectionOrDataChange()
        }
    })

    /**
     * Called to update data in this table.
     *
     * @param rows Newly refreshed rows.
     * @return Whether or not table data changed.
     */
    def updateRows(rows: Seq[VisorNode]): Boolean = {
        assert(EventQueue.isDispatchThread)

        // Only the row count and each row's first cell are compared, so refreshed metrics for the
        // same nodes in the same order leave the table as it is and return false.
        val same = isSameData(rows)

        if (!same) {
            val selMdl = getSelectionModel
            val nodesMdl = mdl.asInstanceOf[NodesTableModel]

            // Selection is saved as node IDs, mapped from visual to model rows, because row
            // indices shift once the rows are rebuilt and sorted again.
            val curSel = mutable.HashSet.empty[UUID]

            for (i <- 0 until nodesMdl.getRowCount)
                if (selMdl.isSelectedIndex(i))
                    curSel += nodesMdl.id(getActualRowAt(i))

            nodesMdl.updateRows(rows)
            // A full data-change event makes a JTable drop its selection, which is why the saved
            // IDs are reapplied right after.
            mdl.asInstanceOf[AbstractTableModel].fireTableDataChanged()

            if (curSel.nonEmpty)
                select(curSel.toSet)

            // Called explicitly because with no prior selection no selection event fires, yet
            // under emptyAsAll the reported IDs (all rows) have still changed; duplicate calls are
            // filtered by the last-state comparison.
            onTableSelectionOrDataChange()
        }

        !same
    }

    /**
     * Select nodes by IDs.
     *
     * @param nids Nodes IDs to select.
     */
    def select(nids: Set[UUID]) {
        val nodesMdl = mdl.asInstanceOf[NodesTableModel]
        val m = getModel.asInstanceOf[SortableTableModel]
        val selMdl = getSelectionModel

        // Marking the batch as adjusting keeps the listener quiet until the finally block clears
        // the flag, even if something throws midway.
        selMdl.setValueIsAdjusting(true)

        try {
            selMdl.clearSelection()

            for (i <- 0 until nodesMdl.getRowCount())
                if (nids.contains(nodesMdl.id(i))) {
                    // The loop walks model rows, but the selection model indexes visual rows, so
                    // each match is converted through the sortable model.
                    val vi = m.getVisualRowAt(i)

                    selMdl.addSelectionInterval(vi, vi)
                }
        }
        finally {
            selMdl.setValueIsAdjusting(false)
        }
    }

    /**
     * Check if nodes not changed.
     *
     * @param nodes Nodes to check.
     */
    private[this] def isSameData(nodes: Seq[VisorNode]): Boolean = {
        // A differing count settles the comparison without inspecting any rows.
        if (mdl.getRowCount != nodes.size)
            false
        else {
            for (i <- 0 until nodes.size)
                if (mdl.getValueAt(i, 0).asInstanceOf[NodeIdView].nid != nodes(i).id)
                    return false

            true
        }
    }

    /**
     * IDs of all nodes in table order.
     */
    def ids = {
        assert(EventQueue.isDispatchThread)

        val uuids = new Array[UUID](getRowCount)

        for (v <- 0 until getRowCount)
            // Visual row v is mapped to its model row, so IDs come out in the order the user sees
            // after sorting.
            uuids(v) = mdl.getValueAt(getActualRowAt(v), 0).asInstanceOf[NodeIdView].nid

        uuids
    }

    /**
     * Selected nodes.
     */
    def selectedIds = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        var uuids = ArrayBuffer.empty[UUID]

        for (i <- 0 until getRowCount)
            if (selMdl.isSelectedIndex(i))
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[NodeIdView].nid

        // With emptyAsAll, an empty selection reports every row's ID in visual order, so listeners
        // receive the whole table rather than nothing.
        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[NodeIdView].nid

        uuids
    }

    /**
     * Selected node.
     * Used only when single selection used.
     */
    def selectedId: UUID = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        for (v <- 0 until getRowCount)
            if (selMdl.isSelectedIndex(v))
                return mdl.getValueAt(getActualRowAt(v), 0).asInstanceOf[NodeIdView].nid

        // With nothing selected, the first visual row stands in for the selection.
        if (emptyAsAll && getRowCount > 0)
            return mdl.getValueAt(getActualRowAt(0), 0).asInstanceOf[NodeIdView].nid

        // Reached only when the table has no rows.
        null
    }

    /**
     * @param cnt Hosts count to render.
     */
    def makeStyledHosts(cnt: Int) =
        // A count of 0 yields "Hosts: {0:b}{all:sb}" and a count of 3 yields "Hosts: {3:b}".
        if (cnt == 0 && emptyAsAll) "Hosts: {0:b}{all:sb}"
        else "Hosts: {" + cnt + ":b}"

    /**
     * Count of selected hosts.
     */
    def hostCount = {
        val uuids = selectedIds

        var hosts = List.empty[VisorHost]

        // IDs missing from nodesById are skipped, and hosts are deduplicated with sameAs by linear
        // scan; three selected nodes on two machines give 2.
        uuids.foreach(id => VisorGuiModel.cindy.nodesById.get(id) match {
            case Some(node) => if (hosts.forall(h => !h.sameAs(node.host))) hosts +:= node.host
            case _ =>
        })

        hosts.size
    }

    /** Notifies listeners if selection or data changed. */
    private[this] def onTableSelectionOrDataChange() {
        val uuids = selectedIds
        val selCnt = getSelectedRowCount

        lastSelectedIds.synchronized {
            // Both the count and the ID list are compared because, under emptyAsAll, selecting
            // nothing and selecting every row yield the same IDs but counts of 0 and n.
            if (lastSelectedCnt != selCnt || lastSelectedIds != uuids) {
                lastSelectedIds = uuids
                lastSelectedCnt = selCnt

                notifyListeners(uuids, this)
            }
        }
    }

    /**
     * Notifies all listeners with node IDs.
     *
     * @param uuids List of selected nodes.
     * @param src Nodes selector initiated notifications.
     */
    def notifyListeners(uuids: Seq[UUID], src: VisorNodesSelector) {
        assert(uuids != null)
        assert(src != null)

        // The event holds the given ID sequence and source as they are, and reads emptyAsAll from
        // the enclosing table.
        val evt = new VisorNodesSelectionEvent {
            def source: VisorNodesSelector = {
                src
            }

            def nodeIds: Seq[UUID] = {
                uuids
            }

            def emptyAsAll: Boolean = {
                VisorNodesTable.this.emptyAsAll
            }
        }

        fireNodesChanged(evt)
    }
}

/**
 * Table model for nodes table section.
 *
 * @param nodes Initial nodes to show in the table.
 * @param minimal Whether or not minimal layout is used.
 */
private final class NodesTableModel(nodes: Seq[VisorNode], minimal: Boolean = true)
    extends AbstractTableModel with VisorTableModel with VisorSortableTableModel {
    /** All rows. */
    private[this] var rows = ArrayBuffer.empty[Array[Any]]

    // Rows are built inside the constructor, and updateRows asserts the dispatch thread, so the
    // model must be created on that thread.
    updateRows(nodes)

    VisorPreferences.register(this, Set(
        "renderers.cpu.load",
        "renderers.free.heap"
    ), pName => {
        // The minimal layout has only four columns, so it has no heat-map columns to refresh.
        if (!minimal) {
            val col = pName match {
                case "renderers.cpu.load" => 4
                case "renderers.free.heap" => 5
                case _ => -1
            }

            // Preference names not in the match give -1, leaving every renderer unchanged.
            if (col > 0)
                sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        }
   })

    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int) = true

    /**
     * The counts must stay in step with the row arrays built in updateRows and with the column
     * matches below.
     */
    @impl def getColumnCount(): Int = if (minimal) 4 else 7

    @impl def getRowCount(): Int = rows.size

    /**
     * Cells are stored as Any, so primitive values such as percentages are boxed on the way out.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row)(col).asInstanceOf[AnyRef]

    /**
     * @param col Column index in model.
     */
    @impl def getToolTipText(col: Int) =
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP;
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP;
            case 2 => "<html><b>Timestamp Of Node Start</b>" + SORT_TOOLTIP;
            // Column 3 holds OS info in the minimal layout and up time otherwise, matching the row
            // layout.
            case 3 => (if (minimal) "<html><b>OS Information For Node's Host</b>"
                       else "<html><b>Up Time Of Node, DD:HH:MM</b>") + SORT_TOOLTIP
            case 4 => "<html><b>CPU Load In % For Node's JVM Process</b>" + SORT_TOOLTIP;
            case 5 => "<html><b>Free Heap In % For Node's JVM Process</b>" + SORT_TOOLTIP;
            case 6 => "<html><b>OS Information For Node's Host</b>" + SORT_TOOLTIP;
        }

    /**
     * @param col Column index in model.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer(isStyled = false)
            case 2 => new VisorTimeStampCellRenderer("<b>Node Started</b> &#10159; ")
            case 3 => if (minimal) new VisorOsInfoCellRenderer
                      else new VisorTimeRangeCellRenderer("<b>Node Up Time</b> &#10159; ")
            // The heat map is read when the renderer is created, which is why the preference
            // callback installs a new renderer rather than updating the old one.
            case 4 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))
            case 5 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap"))
            case 6 => new VisorOsInfoCellRenderer
        }

    /**
     * @param col Column index in model.
     */
    override def getColumnName(col: Int) =
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Start Time"
            case 3 => if (minimal) "OS Information" else "Up Time"
            case 4 => "CPU Load, %"
            case 5 => "Free Heap, %"
            case 6 => "OS Information"
        }

    /**
     * @param col Column index in model.
     */
    override def columnWidth(col: Int) =
        col match {
            case 0 => 100
            case 1 => 150
            case 2 => 155
            case 3 => if (minimal) -200 else 105
            case 4 => 105
            case 5 => 105
            case 6 => -200
        }

    /**
     * @param row Row index in model.
     */
    def id(row: Int): UUID = rows(row)(0).asInstanceOf[NodeIdView].nid

    /**
     * Rebuilds rows from given nodes.
     *
     * @param nodes Nodes to show.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(EventQueue.isDispatchThread)

        // The new buffer is swapped in only when complete, so readers never see a partly rebuilt
        // row list.
        val newRows = new ArrayBuffer[Array[Any]](nodes.size)

        nodes.foreach(n => {
            val row =
                if (minimal)
                    // The last cell of both layouts is a two-element array of the node's OS value
                    // and its host's OS name, rendered by VisorOsInfoCellRenderer.
                    Array(
                        new NodeIdView(n.id),
                        n.ipCanonical,
                        n.startTime,
                        Array(n.os, n.host.osName)
                    )
                else {
                    val m = n.metrics

                    val usdMem: Double = m.heapMemoryUsed
                    val maxMem: Double = m.heapMemoryMaximum

                    // Used 256 with a maximum of 1024 gives (1024 - 256) * 100 / 1024 = 75.0; a
                    // maximum of 0 yields NaN or infinity from the double division rather than an
                    // exception.
                    val freeHeapPct = (maxMem - usdMem) * 100 / maxMem

                    // CPU load is scaled by 100 so that 0.42 becomes 42.0, the percentage the
                    // heat-map renderer shows.
                    Array(
                        new NodeIdView(n.id),
                        n.ipCanonical,
                        n.startTime,
                        n.upTime,
                        m.curCpuLoad * 100,
                        freeHeapPct,
                        Array(n.os, n.host.osName)
                    )
                }

            newRows += row
        })

        rows = newRows
    }
}
