package org.renvano.visor.gui.tabs.ggfs

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.hadoop.VisorGgfsFileSystem
import org.renvano.visor.gui.common.VisorAsyncRefresh
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data.VisorGgfs
import org.renvano.visor.gui.pref.VisorPreferences

import javax.swing.table.TableCellRenderer

import org.renvano.visor.gui.VisorGuiUtils._
import VisorPreferences._
import VisorNumberCellRendererMode._

/**
 * Table model for GGFS.
 */
class VisorGgfsTableModel extends VisorFilterableTableModel with VisorAsyncRefresh
    with VisorTableModelUpdateNotification {
    // Data.
    private[this] var rows: Seq[VisorGgfs] = Seq.empty

    /** Listener told before and after rows change, or `null`. */
    @volatile var dynamicListener: VisorDynamicTableModelListener = null

    @impl override def isColumnDraggable(col: Int) = true
    @impl override def isColumnSortable(col: Int) = true

    @impl def getColumnCount(): Int = 18

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Total"
            case 2 => "Used"
            case 3 => "Used, %"
            case 4 => "Free"
            case 5 => "Free, %"
            case 6 => "Folders"
            case 7 => "Files"
            case 8 => "For Read"
            case 9 => "For Write"
            case 10 => "Read"
            case 11 => "Rmt Read"
            case 12 => "Read Hits"
            case 13 => "Read Speed"
            case 14 => "Write"
            case 15 => "Rmt Write"
            case 16 => "Write Hits"
            case 17 => "Write Speed"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html>GGFS <b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html>GGFS <b>Total Capacity</b>" + SORT_TOOLTIP
            case 2 => "<html>GGFS <b>Current Used Space</b>" + SORT_TOOLTIP
            case 3 => "<html>GGFS <b>Current Used Space, %</b>" + SORT_TOOLTIP
            case 4 => "<html>GGFS <b>Current Free Space</b>" + SORT_TOOLTIP
            case 5 => "<html>GGFS <b>Current Free Space, %</b>" + SORT_TOOLTIP
            case 6 => "<html>GGFS <b>Current Number Of Directories</b>" + SORT_TOOLTIP
            case 7 => "<html>GGFS <b>Current Number Of Files</b>" + SORT_TOOLTIP
            case 8 => "<html>GGFS <b>Current Number Of Files Opened For Read</b>" + SORT_TOOLTIP
            case 9 => "<html>GGFS <b>Current Number Of Files Opened For Write</b>" + SORT_TOOLTIP
            case 10 => "<html>Number Of <b>Local And Remote Blocks Read</b>" + SORT_TOOLTIP
            case 11 => "<html>Number Of <b>Remote Blocks Read</b>" + SORT_TOOLTIP
            case 12 => "<html><b>Cache Read Ratio In %</b>" + SORT_TOOLTIP
            case 13 => "<html>Average <b>Read Speed</b> In Bytes Per Second" + SORT_TOOLTIP
            case 14 => "<html>Number Of <b>Local And Remote Blocks Write</b>" + SORT_TOOLTIP
            case 15 => "<html>Number Of <b>Remote Blocks Write</b>" + SORT_TOOLTIP
            case 16 => "<html><b>Cache Write Ratio In %</b>" + SORT_TOOLTIP
            case 17 => "<html>Average <b>Write Speed</b> In Bytes Per Second" + SORT_TOOLTIP
        }

    }

    override def columnWidth(col: Int): Int = 0

    @impl protected def textToFilter(row: Int): String = rows(row).name

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name

    @impl def unfilteredRowCount: Int = rows.size

    @impl def removeListeners() {}

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val g = rows(row)
        val m = g.metrics

        val total = m.totalSpaceSize
        val used = m.usedSpaceSize
        val usedPr = if (total > 0) used * 100.0 / total else -1d
        val freePr = if (usedPr < 0) -1d else 100 - usedPr

        col match {
            case 0 => g.name
            case 1 => total
            case 2 => used
            case 3 => usedPr
            case 4 => m.freeSpaceSize
            case 5 => freePr
            case 6 => m.foldersCount
            case 7 => m.filesCount
            case 8 => m.filesOpenedForRead
            case 9 => m.filesOpenedForWrite
            case 10 => m.blocksRead
            case 11 => m.blocksReadRemote
            case 12 => if (m.blocksRead > 0) (m.blocksRead - m.blocksReadRemote) * 100.0 / m.blocksRead else -1d
            case 13 => if (m.bytesReadTime > 0) (m.bytesRead * 1000000000.0 / m.bytesReadTime).toLong else -1
            case 14 => m.blocksWrite
            case 15 => m.blocksWriteRemote
            case 16 => if (m.blocksWrite > 0) (m.blocksWrite - m.blocksWriteRemote) * 100.0 / m.blocksWrite else -1d
            case 17 => if (m.bytesWriteTime > 0) (m.bytesWrite * 1000000000.0 / m.bytesWriteTime).toLong else -1
        }
    }

    /**
     * Makes name, tooltip and mode of the GGFS.
     *
     * @param row Table row.
     * @return Tuple composed of name, tooltip and default mode of the GGFS.
     */
    private[this] def mkPath(row: Int) = {
        val g = rows(actualRowAt(row))

        (g.name, arrow(xmlElementToString(
            <html><b>GGFS Name</b> => {g.name}<br/><b>Default GGFS Mode</b> => {g.mode}</html>
        )), Some(g.mode))
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorGgfsModeCellRenderer(mkPath, row => subStringIndex(row)(0) -> filterLen)
            case 1 => VisorMemoryCellRenderer(xmlElementToString(<html><b>Total Capacity</b> => %s</html>), 4, false)
            case 2 => VisorMemoryCellRenderer(xmlElementToString(<html><b>Used Space</b> => %s</html>), 4, false)
            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Used Space, %%</b> => %s</html>), PERCENT_POSITIVE)
            case 4 => VisorMemoryCellRenderer(xmlElementToString(<html><b>Free Space</b> => %s</html>), 4, false)
            case 5 => VisorNumberCellRenderer(xmlElementToString(<html><b>Free Space, %%</b> => %s</html>), PERCENT_POSITIVE)
            case 6 => VisorNumberCellRenderer(xmlElementToString(<html><b>Number Of Directories</b> => %s</html>))
            case 7 => VisorNumberCellRenderer(xmlElementToString(<html><b>Number Of Files</b> => %s</html>))
            case 8 => VisorNumberCellRenderer(xmlElementToString(<html><b>Number Of Files Opened For Read</b> => %s</html>))
            case 9 => VisorNumberCellRenderer(xmlElementToString(<html><b>Number Of Files Opened For Write</b> => %s</html>))
            case 10 => VisorNumberCellRenderer(xmlElementToString(<html>Number Of <b>Local And Remote Blocks Read</b> => %s</html>))
            case 11 => VisorNumberCellRenderer(xmlElementToString(<html>Number Of <b>Remote Blocks Read</b> => %s</html>))
            case 12 => VisorNumberCellRenderer(xmlElementToString(<html><b>Cache Read Ratio, %%</b> => %s</html>), PERCENT_POSITIVE)
            case 13 => VisorNumberCellRenderer(xmlElementToString(<html>Average <b>Read Speed</b> In Bytes Per Second => %s</html>), MEMORY_SPEED)
            case 14 => VisorNumberCellRenderer(xmlElementToString(<html>Number Of <b>Local And Remote Blocks Write</b> => %s</html>))
            case 15 => VisorNumberCellRenderer(xmlElementToString(<html>Number Of <b>Remote Blocks Write</b> => %s</html>))
            case 16 => VisorNumberCellRenderer(xmlElementToString(<html><b>Cache Write Ratio, %%</b> => %s</html>), PERCENT_POSITIVE)
            case 17 => VisorNumberCellRenderer(xmlElementToString(<html>Average <b>Write Speed</b> In Bytes Per Second => %s</html>), MEMORY_SPEED)
        }
    }

    /**
     * Gets row model at given index.
     *
     * @param row Visible row index.
     */
    def getRowModel(row: Int): VisorGgfs = rows(actualRowAt(row))

    @impl protected def refresh() {
        val newRows = VisorGuiModel.cindy.allGgfs map(_._1)

        // Connect to GGFS instances that have TCP endpoint.
        newRows withFilter (_.tcpEndpoint.isDefined) foreach (ggfs => {
            try
                VisorGgfsFileSystem.connect(ggfs)
            catch {
                case e: Exception => VisorLogger.omg("Visor failed to connect to GGFS instance: " + ggfs.name, e)
            }
        })

        if (rows.nonEmpty || newRows.nonEmpty) {
            eventQueue({
                fireBeforeModelChanged

                rows = newRows

                if (dynamicListener != null)
                    dynamicListener.updating()

                notifyTableDataChanged()

                if (dynamicListener != null)
                    dynamicListener.updated(true)

                fireAfterModelChanged
            })
        }
    }

    /**
     * Reloads rows from the model in background.
     */
    def refreshAsync() {
        refreshAsync(refresh())
    }

    /**
     * Cleans up model.
     */
    def cleanup() {
        unregister(this)
    }

    VisorPreferences.register(
        this,
        Set(
            "renderers.ggfs.free"
        ),
        (pref: String) => {
            val col = pref match {
                case "renderers.ggfs.free" => 5
                case _ => -1
            }

            val tbl = sortableTable

            if (col > 0 && tbl != null)
                tbl.getColumnModel.getColumn(tbl.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
        }
    )
}
