package org.renvano.visor.gui.nodes

import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.data.VisorNode
import javax.swing.table._
import java.awt.EventQueue
import java.util.{Comparator, UUID}

/**
 * Nodes table model.
 */
class VisorNodesShortTableModel(initialNodes: Seq[VisorNode]) extends AbstractTableModel with VisorTableModel {
    /** Table rows. */
    private var rows = Seq.empty[VisorNodeRow]

    override def getColumnCount = 6

    override def getRowCount = rows.size

    def valueAt(row: Int, col: Int): AnyRef = {
        val curRow = rows(row)

        val node = curRow.n

        col match {
            case 0 => curRow.client: java.lang.Boolean
            case 1 => node.id
            case 2 => node.ipCanonical
            case 3 => node.startTime: java.lang.Long
            case 4 => curRow.os
            case 5 => node
        }
    }

    override def selectionKeyAt(actualRow: Int) = rows(actualRow).n.id

    def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html><b>Node Mode</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Timestamp Of Node Start</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>OS Information For Node's Host</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html><b>Node Version</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeModeCellRenderer

            case 1 => new VisorNodeId8CellRenderer

            case 2 => new VisorTextCellRenderer(highlight = false)

            case 3 => new VisorTimeStampCellRenderer(<html><b>Node Started</b> => %s</html>)

            case 4 => new VisorOSInfoCellRenderer

            case 5 => VisorNodeVersionCellRenderer()
        }
    }

    def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 1 => VisorComparator.NODE_ID8_COMP
            case 4 => VisorComparator.OS_COMPARATOR
            case 5 => VisorComparator.NODE_VER_COMPARATOR

            case _ => None
        }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "M"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Start Time"
            case 4 => "OS Information"
            case 5 => "Version"
        }
    }

    /**
     * Gets preferred column width.
     *
     * @param col Visual column index.
     * @return Preferred width in percentage.
     */
    def columnWidth(col: Int): Double = {
        col match {
            case 0 => 0 // Minimal width for node mode column.
            case 1 => 13
            case 2 => 14
            case 3 => 20
            case 4 => 36
            case 5 => 17
        }
    }

    def id(row: Int) = rows(row).n.id

    /**
     * Update visual representation of this table model.
     *
     * @param nodes Node descriptors to show.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(EventQueue.isDispatchThread) // Only AWT thread can touch this method.

        rows = nodes.map(n => {
            VisorNodeRow(
                n,
                0.0,
                0.0,
                new VisorNodeOS(n.os, n.host.osName),
                n.client
            )
        }).sortBy(_.n.id.toString)
    }

    /**
     * Synchronously removes rows from this table.
     *
     * @param nidsToRmv Node IDs to remove.
     */
    def removeRows(nidsToRmv: Seq[UUID]) {
        rows = rows.filterNot(nidsToRmv contains _.n.id)

        notifyTableDataChanged()
    }

    /**
     * @return Sequence of node IDs in table model.
     */
    def nodeIds(): Seq[UUID] = rows.map(_.n.id)

    /**
     * @return Sequence of node IDs in table model.
     */
    def nids(): Seq[UUID] = rows.map(_.n.id)

    def nonEmpty: Boolean = rows.nonEmpty

    // GUI initial model initialization.
    updateRows(initialNodes)
}
