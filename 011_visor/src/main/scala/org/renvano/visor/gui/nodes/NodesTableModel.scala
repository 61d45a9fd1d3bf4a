package org.renvano.visor.gui.nodes

import java.awt.EventQueue
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui._

/**
 * ==Overview==
 * Model for Visor nodes table.
 *
 * @param nodes List of nodes.
 * @param minimal Whether or not to initialize table with minimal columns set.
 */
private final class NodesTableModel(
    private[this] var nodes: Seq[VisorNode],
    private[this] val minimal: Boolean = true) extends AbstractTableModel with VisorTableModel {
    /** Sequence of rows. */
    private[this] var rows: Seq[VisorNodeRow] = Seq.empty

    updateRows(nodes)

    // Fired when preferences with given name is changed.
    VisorPreferences.register(this, Set("renderers.cpu.load", "renderers.free.heap"), (pref: String) => {
        if (!minimal) {
            val col = pref match { // Map preference name to column index.
                case "renderers.cpu.load" => 4
                case "renderers.free.heap" => 5
                case _ => -1
            }

            if (col > 0) // Translate heat maps preferences changes to table cells renderers.
                sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        }
    })

    @impl def getColumnCount(): Int = if (minimal) 5 else 8

    @impl def getRowCount(): Int = rows.size

    /**
     * Gets column name.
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
            case 4 => if (minimal) "Version" else "CPU Load, %"
            case 5 => "Free Heap, %"
            case 6 => "OS Information"
            case 7 => "Version"
        }
    }

    /**
     * Gets value for given row and column.
     *
     * @param row Row index in model.
     * @param col Column index in model.
     * @return Value for given cell.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val curRow = rows(row)
        val node = curRow.n

        col match {
            case 0 => node.id
            case 1 => node.ipCanonical
            case 2 => node.startTime
            case 3 => if (minimal) curRow.os else node.upTime
            case 4 => if (minimal) node else curRow.cpuLoad
            case 5 => curRow.freeHeap
            case 6 => curRow.os
            case 7 => node
        }
    }

    /**
     * Gets unique key for row.
     *
     * @param actualRow Actual row index in model.
     * @return Unique key for each row.
     */
    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).n.id

    /**
     * Gets column tool tip.
     *
     * @param col Column index in model.
     * @return Column tool tip.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => VisorGuiUtils.xmlElementToString(<html><b>Timestamp Of Node Start</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => VisorGuiUtils.xmlElementToString(<html>
            {if (minimal) <b>OS Information For Node's Host</b> else <b>Up Time Of Node, DD:HH:MM</b>}
            {SORT_TOOLTIP_HTML}
        </html>)
            case 4 =>
                VisorGuiUtils.xmlElementToString(<html>
            {if (minimal) <b>Node Version</b> else <b>CPU Load In % For Node's JVM Process</b>}
            {SORT_TOOLTIP_HTML}
        </html>)
            case 5 =>
                VisorGuiUtils.xmlElementToString(<html><b>Free Heap In % For Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
            case 6 =>
                VisorGuiUtils.xmlElementToString(<html><b>OS Information For Node's Host</b>{SORT_TOOLTIP_HTML}</html>)
            case 7 => VisorGuiUtils.xmlElementToString(<html><b>Node Version</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    /**
     * Creates cell renderer for given column.
     *
     * @param col Column index in model.
     * @return Renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer(expandable = false)
            case 2 => new VisorTimeStampCellRenderer(<html><b>Node Started</b> => %s</html>)
            case 3 => if (minimal) new VisorOSInfoCellRenderer else new VisorTimeRangeCellRenderer(<html><b>Node Up Time</b> => %s</html>)
            case 4 => if (minimal) VisorNodeVersionCellRenderer() else
                new VisorHeatMapPercentCellRenderer("CPU Load", VisorPreferences.getHeatMap("renderers.cpu.load"))
            case 5 =>
                new VisorHeatMapPercentCellRenderer("Free Heap", VisorPreferences.getHeatMap("renderers.free.heap"))
            case 6 => new VisorOSInfoCellRenderer
            case 7 => VisorNodeVersionCellRenderer()
        }
    }

    /**
     * Creates comparator for given column.
     *
     * @param col Column index in model.
     * @return Comparator or `None` if column uses default comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case 3 => if (minimal) VisorOSInfoCellRenderer.OS_COMPARATOR else None
            case 4 => if (minimal) VisorNodeVersionCellRenderer.NODE_VER_COMPARATOR else None
            case 6 => VisorOSInfoCellRenderer.OS_COMPARATOR
            case 7 => VisorNodeVersionCellRenderer.NODE_VER_COMPARATOR
            case _ => None
        }
    }

    /**
     * Gets column width in pixels.
     *
     * @param col Column index in model.
     * @return Column width in pixels.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100
            case 1 => 150
            case 2 => 155
            case 3 => if (minimal) -200 else 105
            case 4 => if (minimal) 80 else 105
            case 5 => 105
            case 6 => -200
            case 7 => 80
        }
    }

    /**
     * Gets ID of node for given table row.
     *
     * @param row Row index in table.
     * @return Node ID.
     */
    def id(row: Int) = {
        rows(row).n.id
    }

    /**
     * Updates sequence of rows based on current sequence of nodes.
     *
     * @param nodes Sequence of nodes to produce rows from.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(EventQueue.isDispatchThread)

        rows = nodes.map(n => {
            if (minimal)
                new VisorNodeRow(n, 0.0, 0.0, new VisorNodeOS(n.os, n.host.osName))
            else {
                val m = n.metrics

                val usdMem = m.heapMemoryUsed
                val maxMem = m.heapMemoryMaximum

                val freeHeapPct = (maxMem - usdMem) * 100d / maxMem

                new VisorNodeRow(n, m.curCpuLoad * 100, freeHeapPct, new VisorNodeOS(n.os, n.host.osName))
            }
        }).sortBy(_.n.id.toString)
    }

    /**
     * Removes rows corresponding to nodes with given IDs.
     *
     * @param nidsToRmv Collections of node IDs to remove.
     */
    def removeRows(nidsToRmv: Seq[UUID]) {
        nodes = nodes.filterNot(node => nidsToRmv.contains(node.id))

        updateRows(nodes)

        notifyTableDataChanged()
    }

    /**
     * Gets sequence of node IDs currently in table model.
     */
    def nids = rows.map(_.n.id)

    /**
     * Gets sequence of node IDs.
     *
     * @return Sequence of nodes IDs for given rows.
     */
    def nodeIds() = rows.map(_.n.id).toSeq
}
