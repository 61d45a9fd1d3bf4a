/*
 * Shows grid nodes in a sortable Swing table whose private model turns each node into a row array
 * with the node UUID in cell 0. Every ID lookup in the table relies on that cell. On a data
 * refresh the table records the selected IDs, rebuilds the model, then reselects those IDs.
 * Listeners hear about a selection only when its IDs or its row count differ from what was last
 * sent. An empty selection counts as all rows, and most methods assert they run on the event
 * dispatch thread.
 */
package org.renvano.visor.gui.nodes

import org.renvano.visor.gui.common.VisorOverlayBusyMessage

import java.awt.EventQueue
import java.util.{UUID, Comparator}
import javax.swing.event.{ListSelectionListener, ListSelectionEvent}
import com.jidesoft.grid.SortableTableModel

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}
import org.renvano.visor.gui.pref.VisorPreferences
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import collection.mutable
import com.jidesoft.swing.JideScrollPane

/**
 * Table of grid nodes with sorting or selection support.
 *
 * @param nodes Sequence of nodes to show.
 * @param ovrMsgTxt Text to show if table is busy.
 * @param minimal If `true` table will contain only ID8, IP, START TIME and OS INFO columns.
 */
class VisorNodesTable(
    nodes: Seq[VisorNode],
    ovrMsgTxt: Seq[String],
    minimal: Boolean = true) extends VisorTable(new NodesTableModel(nodes, minimal))
    with VisorNodesSelector {
    /**
     * Last state sent to listeners. The count is kept apart from the IDs because, with
     * empty-as-all, no selection and a full selection of 3 rows give the same 3 IDs but counts 0
     * and 3, and both must produce an event.
     */
    private[this] var lastSelectedIds: ArrayBuffer[UUID] = ArrayBuffer.empty[UUID]
    private[this] var lastSelectedCnt: Int = 0

    /**
     * Whether or not to treat empty selection as selection of all elements.
     */
    private[this] val emptyAsAll = true

    /**
     * Update rows in this table with new data.
     *
     * @param rows Collection of rows to update.
     * @return `True` if table was updated. Table was updated if collection of rows is difference
     *         from current.
     */
    def updateRows(rows: Seq[VisorNode]): Boolean = {
        assert(EventQueue.isDispatchThread)

        // Only IDs and their order are compared. New metrics for the same nodes in the same order
        // leave the table unchanged and the method returns false, while the same nodes reordered
        // count as new data.
        val same = isSameData(rows)

        if (!same) {
            val selMdl = getSelectionModel

            val nodesMdl = mdl.asInstanceOf[NodesTableModel]

            // Selected IDs are gathered before the model is rebuilt. Only then can view indexes
            // still be mapped through getActualRowAt to the old rows.
            val curSel = mutable.HashSet.empty[UUID]

            (0 until nodesMdl.getRowCount) foreach (i => if (selMdl.isSelectedIndex(i)) curSel += nodesMdl.id(getActualRowAt(i)))

            nodesMdl.updateRows(rows)

            mdl.notifyTableDataChanged()

            // Reselection is skipped when nothing was selected, so an empty selection stays empty
            // and keeps meaning all rows.
            if (curSel.nonEmpty)
                select(curSel.toSet)

            // Called even when nothing was reselected, because under empty-as-all new rows change
            // the reported ID list. A second trigger from the listener is filtered out by the
            // last-state check.
            onTableSelectionOrDataChange()
        }

        !same
    }

    /**
     * Select rows in table with specified IDs.
     *
     * @param nids Node IDs to select.
     */
    def select(nids: Set[UUID]) {
        val nodesMdl = mdl.asInstanceOf[NodesTableModel]

        val m = getModel.asInstanceOf[SortableTableModel]

        val selMdl = getSelectionModel

        // The adjusting flag makes the listener ignore the intermediate events from clearing and
        // adding intervals one by one. The finally block resets it even if a step throws.
        selMdl.setValueIsAdjusting(true)

        try {
            selMdl.clearSelection()

            (0 until nodesMdl.getRowCount) foreach (i => {
                // The loop walks model rows and converts each match to a view index, because the
                // selection model works in sorted view coordinates. IDs that are not in the table
                // are skipped silently.
                if (nids.contains(nodesMdl.id(i))) {
                    val vi = m.getVisualRowAt(i)

                    selMdl.addSelectionInterval(vi, vi)
                }
            })
        }
        finally {
            selMdl.setValueIsAdjusting(false)
        }
    }

    /**
     * Checks difference between current rows and new rows.
     *
     * @param nodes Collection of rows to check difference with current.
     * @return `True` if collections are the same.
     */
    private[this] def isSameData(nodes: Seq[VisorNode]): Boolean = {
        // A differing row count proves the data changed without comparing any IDs.
        if (mdl.getRowCount != nodes.size)
            false
        else
            (0 until nodes.size) forall (i => mdl.getValueAt(i, 0).asInstanceOf[UUID] == nodes(i).id)
    }

    /**
     * Get list of all visible UUID in table.
     *
     * @return List of all node uuids.
     */
    def ids: Array[UUID] = {
        assert(EventQueue.isDispatchThread)

        // IDs are returned in current view (sorted) order, not model order.
        val uuids = new Array[UUID](getRowCount)

        (0 until getRowCount) foreach { i =>
            val a = mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

            uuids(i) = a
        }

        uuids
    }

    /**
     * Get list of selected UUIDs.
     *
     * @return List of selected node uuids.
     */
    def selectedIds: ArrayBuffer[UUID] = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        val uuids = ArrayBuffer.empty[UUID]

        // The loop runs over view rows and maps each through getActualRowAt, so the result follows
        // on-screen order.
        for (i <- 0 until getRowCount) {
            if (selMdl.isSelectedIndex(i)) {
                val id = mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

                uuids += id
            }
        }

        // With no selected row, every row's ID is returned, which makes empty mean all for
        // callers.
        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

        uuids
    }

    /**
     * First selected node id.
     *
     * @return Selected node id, id of the first row if selection is empty and treated as all,
     *         or `null` otherwise.
     */
    def selectedId: UUID = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        // The first selected row in view order, not model order.
        val found = (0 until getRowCount) find (selMdl.isSelectedIndex)

        found match {
            case Some(i) => mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

            // No selection in a non-empty table yields the first visible row's ID. An empty table
            // falls through to null.
            case None if emptyAsAll && getRowCount > 0 => mdl.getValueAt(getActualRowAt(0), 0).asInstanceOf[UUID]

            case _ => null
        }
    }

    /**
     * Make styled text for host count panel.
     *
     * @param cnt Host count.
     * @return Styled text.
     */
    def makeStyledHosts(cnt: Int): String = {
        // The styled-text markup puts the count in braces with a style code. For example, a count
        // of 3 gives "Hosts: {3:b}", and a count of 0 adds the "all" marker.
        if (cnt == 0 && emptyAsAll)
            "Hosts: {0:b}{all:sb}"
        else
            "Hosts: {" + cnt + ":b}"
    }

    /**
     * Calculate host count for current selection.
     *
     * @return Host count for current selection.
     */
    def hostCount: Int = {
        // Built on selectedIds, so an empty selection counts the hosts of all rows. IDs missing
        // from VisorGuiModel.cindy.nodesById are skipped, and hosts are deduplicated with sameAs
        // through a linear scan. For example, three nodes on two machines give 2.
        val uuids = selectedIds

        var hosts = List.empty[VisorHost]

        uuids foreach (uuid => VisorGuiModel.cindy.nodesById.get(uuid) match {
            case Some(node) if hosts.forall(host => !host.sameAs(node.host)) =>
                hosts +:= node.host

            case _ => // No-op.
        })

        hosts.size
    }

    /**
     * Node table selection change handler.
     */
    private [this] def onTableSelectionOrDataChange() {
        val uuids = selectedIds

        val selCnt = getSelectedRowCount

        lastSelectedIds.synchronized {
            // ArrayBuffer equality compares elements in order, so the same IDs in a new view order
            // also notify.
            if (lastSelectedCnt != selCnt || lastSelectedIds != uuids) {
                lastSelectedIds = uuids

                lastSelectedCnt = selCnt

                notifyListeners(uuids, VisorNodesTable.this)
            }
        }
    }

    /**
     * Notify when selected node IDs changed.
     *
     * @param uuids Selected node IDs.
     */
    def notifyListeners(uuids: Seq[UUID], src: VisorNodesSelector) {
        assert(uuids != null)
        assert(src != null)

        val evt = new VisorNodesSelectionEvent {
            override val source = src
            override val nodeIds = uuids
            // The flag travels with the event so receivers can read an all-rows ID list as coming
            // from an empty selection.
            override val emptyAsAll = VisorNodesTable.this.emptyAsAll
        }

        fireNodesChanged(evt)
    }

    // Registered during construction. Only final, non-adjusting selection events reach the change
    // handler.
    getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                onTableSelectionOrDataChange()
        }
    })

    /**
     * The overlay wraps the table in its scroll pane and is handed to the model, which shows the
     * busy text.
     */
    val overlay = VisorOverlayBusyMessage(new JideScrollPane(VisorNodesTable.this), ovrMsgTxt)

    mdl.setOverlay(overlay)
}

/**
 * Nodes table model.
 */
private final class NodesTableModel(nodes: Seq[VisorNode], minimal: Boolean = true) extends AbstractTableModel
    with VisorTableModel {
    /**
     * Each row is an Array[Any] laid out to match the column indexes below, with the UUID always
     * in cell 0.
     */
    private[this] var rows: ArrayBuffer[Array[Any]] = ArrayBuffer.empty[Array[Any]]

    /**
     * Get column count.
     *
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = {
        // Must match the row arrays built in updateRows: 4 cells when minimal, 7 otherwise.
        if (minimal) 4 else 7
    }

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        rows(row)(col).asInstanceOf[Object]
    }

    /**
     * Get column tooltip.
     *
     * @param col Column index in model.
     * @return Column tooltip.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Timestamp Of Node Start</b>" + SORT_TOOLTIP
            // Column 3 means OS info in minimal mode and up time otherwise. Tooltip, renderer,
            // name and width must all switch the same way, and an index outside 0..6 throws
            // MatchError.
            case 3 => (if (minimal) "<html><b>OS Information For Node's Host</b>" else "<html><b>Up Time Of Node, DD:HH:MM</b>") + SORT_TOOLTIP
            case 4 => "<html><b>CPU Load In % For Node's JVM Process</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Free Heap In % For Node's JVM Process</b>" + SORT_TOOLTIP
            case 6 => "<html><b>OS Information For Node's Host</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Get cell renderer for given column.
     *
     * @param col Column index in model.
     * @return Renderer to use.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer(wrap = false)
            case 2 => new VisorTimeStampCellRenderer("<b>Node Started</b> &#10159; ")
            case 3 => if (minimal) new VisorOSInfoCellRenderer else new VisorTimeRangeCellRenderer("<b>Node Up Time</b> &#10159; ")
            case 4 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))
            case 5 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap"))
            case 6 => new VisorOSInfoCellRenderer
        }
    }

    /**
     * Return comparator for specified column.
     *
     * @param col Column index in model.
     * @return Comparator to use.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            // Only the ID8 column returns its own comparator. Every other column returns None.
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }
    }

    /**
     * Get column name.
     *
     * @param col Column index in model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Start Time"
            case 3 => if (minimal) "OS Information" else "Up Time"
            case 4 => "CPU Load, %"
            case 5 => "Free Heap, %"
            case 6 => "OS Information"
        }
    }

    /**
     * Get column initial width.
     *
     * @param col Column index in model.
     * @return Column initial width hint.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100
            case 1 => 150
            case 2 => 155
            case 3 => if (minimal) -200 else 105
            case 4 => 105
            case 5 => 105
            case 6 => -200
        }
    }

    def id(row: Int): UUID = rows(row)(0).asInstanceOf[UUID]

    /**
     * Update rows in this table with new data.
     *
     * @param nodes Collection of nodes to update table with.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(EventQueue.isDispatchThread)

        // A new buffer is filled and then swapped in at the end, so rows is never left half built.
        // Callers still have to fire the model's change notification themselves.
        val newRows = new ArrayBuffer[Array[Any]](nodes.size)

        nodes foreach (n => {
            val row =
                if (minimal) {
                    Array(
                        n.id,
                        n.ipCanonical,
                        n.startTime,
                        Array(n.os, n.host.osName))
                }
                else {
                    val m = n.metrics

                    val usdMem: Double = m.heapMemoryUsed
                    val maxMem: Double = m.heapMemoryMaximum

                    // Computed in Double. For example, 256 used out of 1024 maximum gives (1024 -
                    // 256) * 100 / 1024 = 75.0. A zero maximum yields a non-finite value, not an
                    // exception.
                    val freeHeapPct = (maxMem - usdMem) * 100 / maxMem

                    Array(
                        n.id,
                        n.ipCanonical,
                        n.startTime,
                        n.upTime,
                        m.curCpuLoad() * 100,
                        freeHeapPct,
                        Array(n.os, n.host.osName))
                }

            newRows += row
        })

        rows = newRows
    }

    // Fills the rows at construction, so the model must be built on the event dispatch thread to
    // pass the assert.
    updateRows(nodes)

    // Refresh heat map renderers when their preferences change.
    VisorPreferences.register(this, Set("renderers.cpu.load", "renderers.free.heap"), (pref: String) => {
        // Minimal tables have no heat-map columns, so nothing is refreshed there. An unknown
        // preference maps to -1 and is skipped, and a known one replaces its column renderer with
        // a fresh one that reads the new heat map.
        if (!minimal) {
            val col = pref match {
                case "renderers.cpu.load" => 4
                case "renderers.free.heap" => 5
                case _ => -1
            }

            if (col > 0)
                sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        }
    })
}
