package org.renvano.visor.gui.nodes

import collection.mutable.ArrayBuffer
import com.jidesoft.swing.JideScrollPane
import java.awt.EventQueue
import java.util.UUID
import javax.swing.event.ListSelectionEvent
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Visor nodes table.
 */
class VisorNodesTable(
    nodes: Seq[VisorNode],
    ovrMsgTxt: Seq[String],
    minimal: Boolean = true,
    removingPossible: Boolean = false
    ) extends VisorTable(new NodesTableModel(nodes, minimal)) with VisorRelatedPanelObserver[UUID] {
    /** Last selected node IDs. */
    private[this] var lastSelectedIds: Seq[UUID] = Seq(null)

    /** Treat empty selection as selection of all rows. */
    private[this] val emptyAsAll: Boolean = true

    /**
     * @param rows Rows to check.
     * @return `True` if nodes set is changed between refresh.
     */
    def updateRows(rows: Seq[VisorNode]): Boolean = {
        assert(EventQueue.isDispatchThread)

        val different = isDifferent(rows)

        if (different) {
            mdl.preserveSelection(() => {
                mdl.asInstanceOf[NodesTableModel].updateRows(rows)

                mdl.notifyTableDataChanged()
            })

            onTableSelectionOrDataChange()
        }

        different
    }

    /**
     * Mark corresponded rows as selected.
     */
    def select(nids: Set[UUID]) {
        mdl.restoreSelection(nids.toSet)
    }

    /**
     * Check if nodes set is changed.
     *
     * @param nodes Nodes to check.
     */
    private[this] def isDifferent(nodes: Seq[VisorNode]) = {
        import VisorCollectionUtils._

        different(nodes.map(_.id), mdl.asInstanceOf[NodesTableModel].nids)
    }

    /**
     * @return Node IDs for all existing rows.
     */
    def ids = {
        assert(EventQueue.isDispatchThread)

        val uuids = new Array[UUID](getRowCount)

        for (i <- 0 until getRowCount)
            uuids(i) = mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

        uuids
    }

    /**
     * @return Selected node IDs.
     */
    def selectedIds = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        val uuids = ArrayBuffer.empty[UUID]

        for (i <- 0 until getRowCount)
            if (selMdl.isSelectedIndex(i))
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]

        uuids
    }

    /**
     * @return Node ID of selected row (or `null` if no row selected).
     */
    def selectedId: UUID = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        (0 until getRowCount).find(selMdl.isSelectedIndex) match {
            case Some(i) => mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID]
            case None if emptyAsAll && getRowCount > 0 => mdl.getValueAt(getActualRowAt(0), 0).asInstanceOf[UUID]
            case _ => null
        }
    }

    /**
     * Makes the "Hosts" string with styled count of hosts.
     *
     * @param cnt Hosts count.
     */
    def makeStyledHosts(cnt: Int): String =
        if (cnt == 0 && emptyAsAll) "Hosts: {0:b}{all:sb}" else "Hosts: {" + cnt + ":b}"


    /**
      * @return Selected hosts count.
      */
    def hostCount: Int = {
        val uuids = selectedIds

        var hostsList = List.empty[VisorHost]

        uuids foreach {
            id =>
                VisorGuiModel.cindy.nodesById.get(id) match {
                    case Some(node) => if (hostsList.forall(x => !x.sameAs(node.host))) hostsList +:= node.host
                    case None =>
                }
        }

        hostsList.size
    }

    /**
     * Listener for table selection or data change.
     */
    private[this] def onTableSelectionOrDataChange() {
        val uuids = selectedIds

        if (VisorCollectionUtils.different(lastSelectedIds, uuids)) {
            lastSelectedIds = uuids

            fireFiltered(lastSelectedIds)
        }
    }

    /** Overlay for table. */
    val overlay = {
        addSelectionListener((e: ListSelectionEvent) => {
            // Notify related panels once selection settles.
            if (!e.getValueIsAdjusting)
                onTableSelectionOrDataChange()
        })

        VisorOverlayBusyMessage(new JideScrollPane(this), ovrMsgTxt)
    }

    /**
     * Remove selected nodes from table.
     */
    def removeSelectedNodes() {
        assert(EventQueue.isDispatchThread)

        val uuids = getSelectedRows.map(i => getValueAt(i, 0).asInstanceOf[UUID]).toSeq

        mdl.asInstanceOf[NodesTableModel].removeRows(uuids)
    }

    def nodeIds(): Seq[UUID] = {
        mdl.asInstanceOf[NodesTableModel].nodeIds()
    }

    // Attach overlay to model.
    mdl.setOverlay(overlay)

    onTableSelectionOrDataChange()
}

/**
 * Nodes table model.
 */
final private class NodesTableModel(
    private[this] var nodes: Seq[VisorNode],
    minimal: Boolean = true
) extends AbstractTableModel with VisorTableModel {
    /** Rows data. */
    private[this] var rows = Seq.empty[VisorNodeRow]

    updateRows(nodes)

    @impl def getColumnCount = if (minimal) 4 else 7

    @impl def getRowCount = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val node = rows(row)

        col match {
            case 0 => node.nid
            case 1 => node.ip
            case 2 => node.startTime
            case 3 => if (minimal) node.os else node.upTime
            case 4 => node.cpuLoad
            case 5 => node.freeHeap
            case 6 => node.os
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Timestamp Of Node Start</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 =>
                val elem = if (minimal) <b>OS Information For Node's Host</b>
                else <b>Up Time Of Node, DD:HH:MM</b>

                xmlElementToString(<html>{elem}
            {SORT_TOOLTIP_HTML}
        </html>)
            case 4 => xmlElementToString(<html><b>CPU Load In % For Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
            case 5 => xmlElementToString(<html><b>Free Heap In % For Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
            case 6 => xmlElementToString(<html><b>OS Information For Node's Host</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer(isStyled = false)
            case 2 => new VisorTimeStampCellRenderer(xmlElementToString(<span><b>Node Started</b> {"\u27af"} </span>))
            case 3 =>
                if (minimal)
                    new VisorOSInfoCellRenderer
                else
                    new VisorTimeRangeCellRenderer(xmlElementToString(<span><b>Node Up Time</b> {"\u27af"} </span>))
            case 4 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))
            case 5 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap"))
            case 6 => new VisorOSInfoCellRenderer
        }
    }

    // Initialize renderers preferences support.
    VisorPreferences.register(this, Set(
        "renderers.cpu.load",
        "renderers.free.heap"
    ), (pref: String) => {
        if (!minimal) {
            val col =
                pref match {
                    case "renderers.cpu.load" => 4
                    case "renderers.free.heap" => 5
                    case _ => -1
                }

            val tbl = sortableTable

            if (col > 0 && tbl != null)
                tbl.getColumnModel.getColumn(tbl.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        }
    })

    override def columnComparator(col: Int): Option[java.util.Comparator[_]] =
        if (col == 0)
            VisorNodeId8CellRenderer.NODE_ID8_COMP
        else if (col == 3) {
            if (minimal) VisorOSInfoCellRenderer.OS_COMPARATOR else None
        }
        else if (col == 6) VisorOSInfoCellRenderer.OS_COMPARATOR
        else None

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

    /**
     * Get `id` for `row`.
     *
     * @param row Row index.
     */
    def id(row: Int): UUID = rows(row).nid

    /**
     * Update table with new rows.
     *
     * @param nodes Rows to update table.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(EventQueue.isDispatchThread)

        rows =
            nodes.map(n =>
                if (minimal)
                    new VisorNodeRow(
                        n.id,
                        n.ipCanonical,
                        n.startTime,
                        0,
                        0d,
                        0d,
                        new VisorNodeOS(n.os, n.host.osName)
                    )
                else {
                    val m = n.metrics

                    val usdMem = m.heapMemoryUsed
                    val maxMem = m.heapMemoryMaximum
                    val freeHeapPct = (maxMem - usdMem) * 100d / maxMem

                    new VisorNodeRow(
                        n.id,
                        n.ipCanonical,
                        n.startTime,
                        n.upTime,
                        m.curCpuLoad * 100,
                        freeHeapPct,
                        new VisorNodeOS(n.os, n.host.osName)
                    )
                }
            ).sortBy(row => row.nid.toString)
    }

    def removeRows(nidsToRmv: Seq[UUID]) {
        nodes = nodes.filterNot(node => nidsToRmv.contains(node.id))

        updateRows(nodes)

        notifyTableDataChanged()
    }

    def nodeIds(): Seq[UUID] = {
        rows.map(row => row.nid).toSeq
    }

    /**
     * @return Sequence of currently known node UUIDs.
     */
    def nids: Seq[UUID] = rows.map(_.nid)
}

/**
 * Data Transfer Object for node's row in nodes table.
 */
case class VisorNodeRow(
    nid: UUID,
    ip: String,
    startTime: Long,
    upTime: Long,
    cpuLoad: Double,
    freeHeap: Double,
    os: VisorNodeOS
)
