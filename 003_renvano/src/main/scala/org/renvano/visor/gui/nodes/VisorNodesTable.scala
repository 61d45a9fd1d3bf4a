package org.renvano.visor.gui.nodes

import scala.collection.mutable.ArrayBuffer

import java.awt.EventQueue
import java.util.UUID
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

import com.jidesoft.swing.JideScrollPane

import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}

/**
 * Visor nodes table.
 *
 * @param nodes Nodes to specify in table.
 * @param ovrMsgTxt Overlay message.
 * @param minimal Flag indicating whether table is used as subcomponent of othe UI parts.
 */
class VisorNodesTable(
    nodes: Seq[VisorNode],
    ovrMsgTxt: Seq[String],
    minimal: Boolean = true
) extends VisorTable(new NodesTableModel(nodes, minimal)) with VisorNodesSelector {
    /** Last selection of this table. */
    private[this] var lastSelectedIds = ArrayBuffer.empty[UUID]

    /** Last selection size. */
    private[this] var lastSelectedCnt = 0

    /** Defines whether showing data for empty selection or not. */
    private[this] val emptyAsAll = true

    // Add selection listener.
    getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            // Intermediate events during a drag are skipped; only the settled selection is
            // handled.
            if (!evt.getValueIsAdjusting)
                onTableSelectionOrDataChange()
        }
    })

    /** Overlay visor table with busy message. */
    val overlay = VisorOverlayBusyMessage(new JideScrollPane(this), ovrMsgTxt)

    /** Sets overlay and pass through the table model. */
    mdl.setOverlay(overlay)

    /**
     * Updates table with rows specified by given list of nodes. Updates will only occur if given
     * set contains any changes comparing to the current collection of rows in the model.
     *
     * @param rows Collection of rows to set.
     * @return `True` if table has been updated.
     */
    def updateRows(rows: Seq[VisorNode]): Boolean = {
        assert(EventQueue.isDispatchThread)

        // Only row count and the ID column are compared, in model order. New metrics for the same
        // IDs in the same order leave the table untouched and return `false`.
        val same = isSameData(rows)

        if (!same) {
            // The data swap and change notification run inside `preserveSelection`, so the
            // selection is handled around the rebuild.
            mdl.preserveSelection {
                mdl.asInstanceOf[NodesTableModel].updateRows(rows)
                mdl.notifyTableDataChanged()
            }

            // Replacing rows can change which IDs are selected without any selection event, so
            // listeners are re-checked here.
            onTableSelectionOrDataChange()
        }

        !same
    }

    /**
     * Select nodes by given set of node IDs.
     *
     * @param nids Set of node IDs to select.
     */
    def select(nids: Set[UUID]) {
        mdl.restoreSelection(nids.toSeq)
    }
    
    /**
     * Test if new set of nodes has same data as current.
     *
     * @param nodes New set of nodes.
     */
    private[this] def isSameData(nodes: Seq[VisorNode]): Boolean = {
        if (mdl.getRowCount != nodes.size) {
            false
        } else {
            var idx = 0

            nodes.forall(node => {
                val same = mdl.getValueAt(idx, 0).asInstanceOf[UUID] == node.id

                idx += 1

                same
            })
        }
    }

    /**
     * @return All node IDs in the model.
     */
    def ids: Array[UUID] = {
        assert(EventQueue.isDispatchThread)

        val uuids = new Array[UUID](getRowCount)

        for (i <- 0 until getRowCount)
            // View row `i` is mapped to its model row, so the IDs follow the current sort order.
            uuids(i) = mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID] // 0 for ID column.

        uuids
    }

    /**
     * @return Selected node IDs.
     */
    def selectedIds: ArrayBuffer[UUID] = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        val uuids = ArrayBuffer.empty[UUID]

        for (i <- 0 until getRowCount)
            if (selMdl.isSelectedIndex(i))
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID] // 0 for ID column.

        // With `emptyAsAll`, no selection means every row, in view order.
        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID] // 0 for ID column.

        uuids
    }

    /**
     * @return Gets selected node ID. If no row is selected the first element will be returned.
     */
    def selectedId: UUID = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        val idx = (0 until getRowCount).find(selMdl.isSelectedIndex(_))

        idx match {
            case Some(i) =>
                mdl.getValueAt(getActualRowAt(i), 0).asInstanceOf[UUID] // 0 for ID column.

            // An empty table yields `null`.
            case None if emptyAsAll && getRowCount > 0 =>
                mdl.getValueAt(getActualRowAt(0), 0).asInstanceOf[UUID] // 0 for ID column.

            case None =>
                null
        }
    }

    /**
     * Make styled text for `Hosts`.
     *
     * @return Styled HTML text suitable for using in `JLabel`.
     * @param cnt Count of nodes to check.
     */
    def makeStyledHosts(cnt: Int) =
        // A zero count shows the "all" marker, matching the empty-as-all selection rule.
        if (cnt == 0 && emptyAsAll)
            "Hosts: {0:b}{all:sb}"
        else
            "Hosts: {" + cnt + ":b}"

    /**
     * Gets count unique hosts of selected nodes.
     *
     * @return Hosts count.
     */
    def hostCount = {
        val uuids = selectedIds

        // Gets list of affected hosts.
        var hosts = List.empty[VisorHost]

        // IDs not found in `nodesById` are skipped. Hosts are deduplicated with `sameAs`, a linear
        // scan per node.
        uuids.foreach(uuid =>
            VisorGuiModel.cindy.nodesById.get(uuid) match {
                case None => ()

                case Some(node) =>
                    if (hosts.forall(h => !h.sameAs(node.host))) {
                        hosts = node.host :: hosts
                    }
            }
        )

        hosts.size
    }

    /**
     * Table selection or data change handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        val uuids = selectedIds
        val selCnt = getSelectedRowCount

        lastSelectedIds.synchronized {
            // Both count and IDs are compared because an empty selection reports every ID. With 3
            // rows and nothing selected, the IDs are all 3 and the count is 0. Selecting all 3
            // gives the same IDs with a count of 3, and that still notifies.
            if (lastSelectedCnt != selCnt || lastSelectedIds != uuids) {
                lastSelectedIds = uuids
                lastSelectedCnt = selCnt

                notifyListeners(uuids, this)
            }
        }
    }

    /**
     * Fire `VisorNodesSelectionEvent`.
     *
     * @param uuids List of selected node IDs.
     * @param src Source of event.
     */
    def notifyListeners(uuids: Seq[UUID], src: VisorNodesSelector) {
        assert(uuids != null)
        assert(src != null)

        val evt = new VisorNodesSelectionEvent {
            override def source = src
            override def nodeIds = uuids
        }

        fireNodesChanged(evt)
    }
}
