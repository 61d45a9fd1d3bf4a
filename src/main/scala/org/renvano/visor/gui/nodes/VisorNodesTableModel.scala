package org.renvano.visor.gui.nodes

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorComparator._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.data.VisorNode

import java.awt.EventQueue._
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

/**
 * Nodes table model.
 */
private final class VisorNodesTableModel(initialNodes: Seq[VisorNode]) extends AbstractTableModel with VisorTableModel {
    /** Rows data. */
    private[this] var rows = Seq.empty[VisorNodeRow]

    updateRows(initialNodes)

    @impl def getColumnCount: Int = 5

    @impl def getRowCount: Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val curRow = rows(row)

        val node = curRow.n

        col match {
            case 0 => node.id
            case 1 => node.ipCanonical
            case 2 => node.startTime
            case 3 => curRow.os
            case 4 => node
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).n.id

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Timestamp Of Node Start</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>OS Information For Node's Host</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => xmlElementToString(<html><b>Node Version</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer(copyable = false)
            case 2 => new VisorTimeStampCellRenderer(<html><b>Node Started</b> => %s</html>)
            case 3 => new VisorOSInfoCellRenderer()
            case 4 => VisorNodeVersionCellRenderer()
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => NODE_ID8_COMP
            case 3 => OS_COMPARATOR
            case 4 => NODE_VER_COMPARATOR

            case _ => None
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Start Time"
            case 3 => "OS Information"
            case 4 => "Version"
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 15
            case 1 => 17
            case 2 => 20
            case 3 => 56
            case 4 => 12
        }
    }

    /**
     * Gets node ID for specified row.
     *
     * @param row Row in this table.
     */
    def id(row: Int): UUID = rows(row).n.id

    /**
     * Updates data in this table model.
     *
     * @param nodes Collection of nodes.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(isDispatchThread)

        rows = nodes.map(n => new VisorNodeRow(n, 0, 0, new VisorNodeOS(n.os, n.host.osName))).sortBy(_.n.id.toString)

        notifyTableDataChanged()
    }

    /**
     * Removes rows from this model.
     *
     * @param nidsToRmv Node IDs that should be removed.
     */
    def removeRows(nidsToRmv: Seq[UUID]) {
        rows = rows.filterNot(r => nidsToRmv.contains(r.n.id))

        notifyTableDataChanged()
    }

    /** Node IDs of all rows. */
    def nodeIds(): Seq[UUID] = rows.map(_.n.id)

    /** Node IDs of all rows. */
    def nids: Seq[UUID] = rows.map(_.n.id)

    /**
     * Checks if this table has any data rows.
     */
    def nonEmpty: Boolean = rows.nonEmpty
}
