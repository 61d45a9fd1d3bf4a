package org.renvano.visor.gui.nodes

import java.util.{Comparator, UUID}
import java.awt.EventQueue
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.common.renderers.{VisorHeatMapPercentCellRenderer, VisorTimeRangeCellRenderer, VisorOSInfoCellRenderer, VisorTimeStampCellRenderer, VisorTextCellRenderer, VisorNodeId8CellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.pref.VisorPreferences

/** ********************************************
  * This class defines the primary data mapping
  * between table model and schema and
  * manages all the data rows of NodesTableModel.
  * ********************************************
  */
private final class NodesTableModel(
    nodes: Seq[VisorNode],
    minimal: Boolean = true) extends AbstractTableModel with VisorTableModel {
    // Special internal collection that contains only data necessary for this model.
    private[this] var rows = Seq.empty[VisorNodeRow]

    // Initial update for table.
    updateRows(nodes)

    VisorPreferences.register(this, Set(
        "renderers.cpu.load",
        "renderers.free.heap"
    ), pref => {
        if (!minimal) {
            val col = pref match {
                case "renderers.cpu.load" => 4
                case "renderers.free.heap" => 5
                case _ => -1
            }

            if (col > 0) {
                val cm = sortableTable.getColumnModel

                cm.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
            }
        }
    })

    @impl def getColumnCount(): Int = if (minimal) 4 else 7

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val node = rows(row)

        (col: @unchecked) match {
            case 0 => node.nid
            case 1 => node.ip
            case 2 => node.startTime
            case 3 if minimal => node.os
            case 3 => node.upTime
            case 4 => node.cpuLoad
            case 5 => node.freeHeap
            case 6 => node.os
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = {
        rows(actualRow).nid
    }

    /**
     * Returns tooltip text for the column.
     *
     * @param col Column index.
     * @return Tooltip text.
     */
    @impl def getToolTipText(col: Int): String = (col: @unchecked) match {
        case 0 =>
            xmlElementToString(<html><b>Node ID8</b>{ SORT_TOOLTIP_HTML }</html>)

        case 1 =>
            xmlElementToString(<html><b>Primary IP Address Of Node</b>{ SORT_TOOLTIP_HTML }</html>)

        case 2 =>
            xmlElementToString(<html><b>Timestamp Of Node Start</b>{ SORT_TOOLTIP_HTML }</html>)

        case 3 =>
            xmlElementToString(<html>{if (minimal) <b>OS Information For Node's Host</b> else <b>Up Time Of Node, DD:HH:MM</b>}
            { SORT_TOOLTIP_HTML }
        </html>)

        case 4 =>
            xmlElementToString(<html><b>CPU Load In % For Node's JVM Process</b>{ SORT_TOOLTIP_HTML }</html>)

        case 5 =>
            xmlElementToString(<html><b>Free Heap In % For Node's JVM Process</b>{ SORT_TOOLTIP_HTML }</html>)

        case 6 =>
            xmlElementToString(<html><b>OS Information For Node's Host</b>{ SORT_TOOLTIP_HTML }</html>)
    }

    /**
     * Returns cell renderer for given column.
     *
     * @param col Column index in the model.
     * @return Renderer that should be used for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = (col: @unchecked) match {
        case 0 => new VisorNodeId8CellRenderer()
        case 1 => new VisorTextCellRenderer(showTooltip = false)
        case 2 => new VisorTimeStampCellRenderer(xmlElementToString(<span><b>Node Started</b> {"\u27af"} </span>))
        case 3 if minimal => new VisorOSInfoCellRenderer()
        case 3 => new VisorTimeRangeCellRenderer(xmlElementToString(<span><b>Node Up Time</b> {"\u27af"} </span>))
        case 4 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))
        case 5 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap"))
        case 6 => new VisorOSInfoCellRenderer()
    }

    /**
     * Returns comparator for given column.
     *
     * @param col Column index in the model.
     * @return Comparator that should be used for given column or `None` if column has no special comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = (col: @unchecked) match {
        case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
        case _ => None
    }

    /**
     * Returns a default name for the column.
     *
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = (col: @unchecked) match {
        case 0 => "Node ID8"
        case 1 => "Node IP"
        case 2 => "Start Time"
        case 3 if minimal => "OS Information"
        case 3 => "Up Time"
        case 4 => "CPU Load, %"
        case 5 => "Free Heap, %"
        case 6 => "OS Information"
    }

    /**
     * Returns preferred column width.
     *
     * @param col Column index.
     * @return Column width or negative value if default width should be used.
     */
    override def columnWidth(col: Int): Int = (col: @unchecked) match {
        case 0 => 100
        case 1 => 150
        case 2 => 155
        case 3 if minimal => -200
        case 3 => 105
        case 4 => 105
        case 5 => 105
        case 6 => -200
    }

    /**
     * Return node ID.
     *
     * @param row Row index in the table.
     * @return node ID.
     */
    def id(row: Int): UUID = rows(row).nid

    /**
     * Updates table model with nodes.
     *
     * @param nodes Data to update model with.
     */
    def updateRows(nodes: Seq[VisorNode]) {
        assert(EventQueue.isDispatchThread)

        rows = nodes.map(n =>
            if (minimal)
                new VisorNodeRow(
                    nid = n.id,
                    ip = n.ipCanonical,
                    startTime = n.startTime,
                    upTime = 0L,
                    cpuLoad = 0d,
                    freeHeap = 0d,
                    os = Array(n.os, n.host.osName)
                )
            else {
                val m = n.metrics

                val usdMem = m.heapMemoryUsed.toDouble
                val maxMem = m.heapMemoryMaximum.toDouble

                val freeHeapPct = ((maxMem - usdMem) * 100) / maxMem

                new VisorNodeRow(
                    nid = n.id,
                    ip = n.ipCanonical,
                    startTime = n.startTime,
                    upTime = n.upTime,
                    cpuLoad = m.curCpuLoad * 100,
                    freeHeap = freeHeapPct,
                    os = Array(n.os, n.host.osName)
                )
            }
        ).sortBy(_.nid)
    }
}
