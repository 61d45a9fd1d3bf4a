package org.renvano.visor.gui.nodes.panels

import java.util.UUID
import java.util.Comparator
import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.nodes.VisorNodeOS
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences
import VisorGuiUtils._
import org.renvano.visor.gui.model.data.{VisorNode, VisorUpdateSource}

import scala.collection.Seq

/**
 * Node table model.
 */
final class VisorNodesTableModel(
    /** Contains filtering logic for table model. */
    var filter: VisorNode => Boolean = (row) => true
) extends VisorFilterableTableModel(4) {
    assert(filter != null)

    /** Renderer for ID8 value. */
    private[this] val idRend = new VisorNodeId8CellRenderer(row ⇒ {
        (subStringIndex(row)(0), filterLen)
    })

    /** Renderer for IP address value. */
    private[this] val ipRend = new VisorTextCellRenderer(isStyled = false, highlight = row ⇒ {
        (subStringIndex(row)(1), filterLen)
    })

    /** Renderer for OS info value. */
    private[this] val osRend: VisorOSInfoCellRenderer =
        new VisorOSInfoCellRenderer(row ⇒ (subStringIndex(row)(3), filterLen))

    /** Table rows. Copied on write. */
    @volatile private[this] var rows = Seq.empty[VisorNodeRow]

    /**
     * Gets value at specified row and column without filtering and sorting in UI thread.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value at given cell.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val node = rows(row)

        col match {
            case 0 => node.nid
            case 1 => node.ip
            case 2 => node.hostName
            case 3 => node.startTime.asInstanceOf[AnyRef]
            case 4 => node.upTime.asInstanceOf[AnyRef]
            case 5 => node.cpus.asInstanceOf[AnyRef]
            case 6 => node.cpuLoad.asInstanceOf[AnyRef]
            case 7 => node.gcLoad.asInstanceOf[AnyRef]
            case 8 => node.freeHeap.asInstanceOf[AnyRef]
            case 9 => node.os
        }
    }

    /**
     * Gets unfiltered rows count.
     *
     * @return Unfiltered rows number.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * Filters row.
     *
     * @param row Row to filter.
     * @return Positions of filter substring in filtered columns, `-1` where not found.
     */
    override protected def filterRow(row: Int): Array[Int] = Array(
        // Id column.
        idRend.toString(unfilteredValueAt(row, 0).asInstanceOf[AnyRef]).toLowerCase.take(8).indexOf(filterStr),

        // Address column.
        ipRend.toString(unfilteredValueAt(row, 1).asInstanceOf[AnyRef]).toLowerCase.indexOf(filterStr),

        // Host Name column.
        unfilteredValueAt(row, 2).toString.toLowerCase.indexOf(filterStr),

        // OS column.
        osRend.toString(unfilteredValueAt(row, 9).asInstanceOf[AnyRef]).toLowerCase.indexOf(filterStr)
    )

    /**
     * Filtering is implemented in [[org.renvano.visor.gui.common.table.VisorFilterableTableModel]] using filterRow.
     *
     * @return Empty string
     */
    @impl protected[this] def textToFilter(row: Int) = ""

    /**
     * Gets tooltips for table header.
     *
     * @param col Column index in view.
     * @return Tooltip text
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => VisorGuiUtils.xmlElementToString(<html><b>Node Host Name</b>{SORT_TOOLTIP_HTML}</html>)
        case 3 => VisorGuiUtils.xmlElementToString(<html><b>Timestamp Of Node Start</b>{SORT_TOOLTIP_HTML}</html>)
        case 4 => VisorGuiUtils.xmlElementToString(<html><b>Up Time Of Node, DD:HH:MM</b>{SORT_TOOLTIP_HTML}</html>)
        case 5 => VisorGuiUtils.xmlElementToString(
            <html><b>Number Of CPUs Available To Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
        case 6 => VisorGuiUtils.xmlElementToString(
            <html><b>CPU Load In % For Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
        case 7 => VisorGuiUtils.xmlElementToString(
            <html><b>GC Load In % For Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
        case 8 => VisorGuiUtils.xmlElementToString(
            <html><b>Free Heap In % For Node's JVM Process</b>{SORT_TOOLTIP_HTML}</html>)
        case 9 => VisorGuiUtils.xmlElementToString(<html><b>OS Information For Node's Host</b>{SORT_TOOLTIP_HTML}</html>)
    }

    /**
     * Gets preferred width.
     *
     * @param col Column index.
     * @return Column preferred width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 100 // Node ID8
            case 1 => 150 // IP
            case 2 => 150 // Host Name
            case 3 => 150 // Start Time
            case 4 => 115 // Up Time
            case 5 => 60  // CPUs
            case 6 => 105 // CPU load
            case 7 => 105 // GC Load
            case 8 => 105 // Free heap
            case 9 => remainingColumnWidth(9)
        }
    }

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
            case 2 => "Host Name"
            case 3 => "Start Time"
            case 4 => "Up Time"
            case 5 => "CPUs"
            case 6 => "CPU Load, %"
            case 7 => "GC Load, %"
            case 8 => "Free Heap, %"
            case 9 => "OS Information"
        }
    }

    /**
     * Gets cell renderer for specified column.
     *
     * @param col Column index in view.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => idRend
            case 1 => ipRend

            case 2 => new VisorTextCellRenderer(isStyled = false, highlight = row ⇒ {
                (subStringIndex(row)(2), filterLen)
            })

            case 3 => new VisorTimeStampCellRenderer(xmlElementToString(<span><b>Node Started</b> {"\u27af"} </span>))
            case 4 => new VisorTimeRangeCellRenderer(xmlElementToString(<span><b>Node Up Time</b> {"\u27af"} </span>))
            case 5 => new VisorTextCellRenderer(isStyled = false)
            case 6 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"))
            case 7 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.gc.load"))
            case 8 => new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.free.heap"))
            case 9 => osRend
        }
    }

    /**
     * Gets column comparator.
     *
     * @param col Column index in view.
     * @return Column comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
        case 9 => VisorOSInfoCellRenderer.OS_COMPARATOR
        case _ => None
    }

    /**
     * Gets columns count.
     *
     * @return Columns count.
     */
    @impl def getColumnCount(): Int = 10

    /**
     * Cleanup panel.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
        VisorPreferences.unregister(this)
    }

    /**
     * Returns ID of the node corresponding to the given row.
     *
     * @param actualRow Actual row in the model (after sorting and filtering).
     * @return Object that uniquely identifies selected row.
     */
    @impl def selectionKeyAt(actualRow: Int): UUID = {
        rows(actualRow).nid
    }

    /**
     * Updates table model's data.
     */
    def updateModel() {
        VisorGuiUtils.spawn({
            if (sortableTable != null) {
                val nodes = VisorGuiModel.cindy.nodes

                val newRows = nodes.filter(filter).map(n => {
                    val m = n.metrics

                    val usdMem = m.heapMemoryUsed
                    val maxMem = m.heapMemoryMaximum

                    val freeHeapPct = (maxMem - usdMem) * 100 / maxMem

                    VisorNodeRow(
                        n.id,
                        n.ipCanonical,
                        VisorGuiModel.cindy.resolveNodeHostName(n).name,
                        n.startTime,
                        n.upTime,
                        n.cpus,
                        m.curCpuLoad * 100,
                        m.curGcCpuLoad * 100,
                        freeHeapPct,
                        new VisorNodeOS(n.os, n.host.osName)
                    )
                })

                if (rows.nonEmpty || newRows.nonEmpty)
                    VisorGuiUtils.eventQueue {
                        preserveSelection(() => {
                            rows = newRows.sortBy(_.nid.toString)

                            notifyTableDataChanged()
                        })
                    }
            }
        })
    }

    VisorPreferences.register(this, Set(
        "renderers.cpu.load",
        "renderers.gc.load",
        "renderers.free.heap"
    ), (pref) => {
        val col = pref match {
            case "renderers.cpu.load" => 6
            case "renderers.gc.load" => 7
            case "renderers.free.heap" => 8
            case _ => -1
        }

        val tbl = sortableTable

        if (col > 0 && tbl != null)
            tbl.getColumnModel.getColumn(tbl.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
    })

    // Create table contents.
    updateModel()

    // Setup topology listener.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (sources) => {
        updateModel()
    })
}

/**
 * Descriptor for node row.
 *
 * @param nid Node ID.
 * @param ip Node primary IP.
 * @param hostName Node DNS host name.
 * @param startTime Node start time.
 * @param upTime Node up time.
 * @param cpus Number of CPUs.
 * @param cpuLoad Current CPU load.
 * @param gcLoad Current GC load.
 * @param freeHeap Current percent of free heap.
 * @param os Node OS information.
 */
case class VisorNodeRow(
    nid: UUID,
    ip: String,
    hostName: String,
    startTime: Long,
    upTime: Long,
    cpus: Int,
    cpuLoad: Double,
    gcLoad: Double,
    freeHeap: Double,
    os: VisorNodeOS
)
