package org.renvano.visor.gui.nodes

import java.awt.EventQueue
import java.util.UUID

import com.jidesoft.swing.JideScrollPane

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common._

/**
 * Grid nodes table.
 */
class VisorNodesTable(
    nodes: Seq[VisorNode],
    prefName: String,
    ovrMsgTxt: Seq[String],
    selLb: Option[VisorStyledLabel]
) extends VisorTable(new VisorNodesShortTableModel(nodes), prefName, selLb)
    with VisorRelatedPanelObserver[UUID] {
    tbl =>

    // Previously selected uuid of node.
    private[this] var lastSelectedIds: Seq[UUID] = Seq(null)

    // Add selection listeners.
    addSelectionAndCompoundUpdateListener(() => onTableSelectionOrDataChange())

    val overlay = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt: _*)

    mdl.setOverlay(overlay)

    // Runs once at construction, so listeners get the initial selection whenever it differs from
    // the Seq(null) starting value.
    onTableSelectionOrDataChange()

    /**
     * Removes multiple rows.
     */
    def removeSelectedNodes() {
        assert(EventQueue.isDispatchThread)

        val uuids = getSelectedRows.map(row => {
            // Selected rows are view indices. Keys are read through getActualRowAt.
            val i = getActualRowAt(row)

            mdl.selectionKeyAt(i).asInstanceOf[UUID]
        }).toSeq

        mdl.asInstanceOf[VisorNodesShortTableModel].removeRows(uuids)
    }

    /**
     * Update selected subject IDs and notifies listeners.
     */
    private[this] def onTableSelectionOrDataChange() {
        val uuids = selectedIds

        // Only if selection changed - notify listeners.
        if (different(lastSelectedIds, uuids)) {
            // Store the selection before firing, so a listener that re-enters this method sees no
            // change and does not fire again.
            lastSelectedIds = uuids

            fireFiltered(lastSelectedIds)
        }
    }

    /**
     * Update nodes data in table.
     *
     * @param rows Collection of rows to update.
     */
    def updateRows(rows: Seq[VisorNode]): Boolean = {
        assert(EventQueue.isDispatchThread)

        // An update from empty to empty is skipped and returns false. Clearing a non-empty table
        // still goes through.
        val different = rows.nonEmpty || mdl.asInstanceOf[VisorNodesShortTableModel].nonEmpty

        // Update table only if there is something to show or to clear.
        if (different) {
            // Replacing the rows inside preserveSelection keeps the selected keys across the data
            // change.
            mdl.preserveSelection(() => {
                mdl.asInstanceOf[VisorNodesShortTableModel].updateRows(rows)
                mdl.notifyTableDataChanged()
            })

            // The selection may have changed because selected nodes were removed, so listeners are
            // re-checked.
            onTableSelectionOrDataChange()
        }

        different
    }

    /**
     * Change selection in table.
     *
     * @param nids Nodes IDs to select.
     */
    def select(nids: Set[UUID]) {
        mdl.restoreSelection(nids.toSet)

        onTableSelectionOrDataChange()
    }

    /**
     * Gets IDs of all rows in this table.
     */
    def ids: Array[UUID] = {
        assert(EventQueue.isDispatchThread)

        val uuids = new Array[UUID](getRowCount)
        
        for (i <- 0 until getRowCount) {
            uuids(i) = mdl.selectionKeyAt(getActualRowAt(i)).asInstanceOf[UUID]
        }
        
        uuids 
    }

    /**
     * Gets IDs of selected rows.
     */
    def selectedIds: Seq[UUID] = {
        assert(EventQueue.isDispatchThread)

        mdl.selection().map(_.asInstanceOf[UUID])
    }

    /**
     * Gets ID of first selected row, else ID of first row or `null` if table is empty.
     */
    def selectedId: UUID = {
        assert(EventQueue.isDispatchThread)

        val selMdl = getSelectionModel

        // This finds the lowest selected view row. With no selection it falls back to view row 0,
        // and an empty table gives null.
        val row = (0 until getRowCount).find(selMdl.isSelectedIndex)

        row match {
            case Some(r) => mdl.selectionKeyAt(getActualRowAt(r)).asInstanceOf[UUID]
            case None if getRowCount > 0 => mdl.selectionKeyAt(getActualRowAt(0)).asInstanceOf[UUID]
            case None => null
        }
    }

    /**
     * Gets selected hosts count.
     *
     * @return Selected hosts count.
     */
    def hostCount: Int = {
        val uuids = selectedIds

        var hosts = List.empty[VisorHost]

        uuids.foreach(uuid => {
            VisorGuiModel.cindy.nodesById.get(uuid) match {
                // A node counts as a new host only if its host shares no MAC with any host already
                // counted. IDs missing from nodesById are skipped. Overlap is not transitive, so
                // the count can depend on selection order.
                case Some(node) if hosts.forall(!_.sameAs(node.host)) =>
                    hosts = node.host :: hosts
                case _ =>
            }
        })

        hosts.size
    }

    /**
     * Gets IDs of all nodes in this table.
     */
    def nodeIds(): Seq[UUID] = mdl.asInstanceOf[VisorNodesShortTableModel].nodeIds()
}
