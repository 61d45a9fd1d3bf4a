package org.renvano.visor.gui.tabs.igfs

import java.util.Comparator
import javax.swing.table.TableCellRenderer

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.igfs.VisorIgfs
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorAsyncRefresh
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.pref.VisorUpdatePreferenceEvent._

/**
 * GG IGFS table model.
 */
class VisorIgfsTableModel extends VisorFilterableTableModel with VisorAsyncRefresh {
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
            case 8 => "For Rd"
            case 9 => "For Wrt"
            case 10 => "Rds"
            case 11 => "Rmt Rds"
            case 12 => "Rd Hits"
            case 13 => "Rd Speed"
            case 14 => "Wrts"
            case 15 => "Rmt Wrts"
            case 16 => "Wrt Hits"
            case 17 => "Wrt Speed"
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => 6
            case 1 => 6
            case 2 => 6
            case 3 => 3
            case 4 => 6
            case 5 => 3
            case 6 => 4.5
            case 7 => 4.5
            case 8 => 6
            case 9 => 6
            case 10 => 5
            case 11 => 6
            case 12 => 6
            case 13 => 8
            case 14 => 5
            case 15 => 6
            case 16 => 6
            case 17 => 7
        }
    }

    @impl def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html>IGFS <b>Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html>IGFS <b>Total Capacity</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html>IGFS <b>Current Used Space</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html>IGFS <b>Current Used Space, %</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html>IGFS <b>Current Free Space</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html>IGFS <b>Current Free Space, %</b>{SORT_TOOLTIP_HTML}</html>
            case 6 => <html>IGFS <b>Current Number Of Folders</b>{SORT_TOOLTIP_HTML}</html>
            case 7 => <html>IGFS <b>Current Number Of Files</b>{SORT_TOOLTIP_HTML}</html>
            case 8 => <html>IGFS <b>Current Number Of Files Opened For Read</b>{SORT_TOOLTIP_HTML}</html>
            case 9 => <html>IGFS <b>Current Number Of Files Opened For Write</b>{SORT_TOOLTIP_HTML}</html>
            case 10 => <html>Number Of <b>Local And Remote Blocks Read</b>{SORT_TOOLTIP_HTML}</html>
            case 11 => <html>Number Of <b>Remote Blocks Read</b>{SORT_TOOLTIP_HTML}</html>
            case 12 => <html><b>Ratio Of Local Block Reads vs Remote In %</b>{SORT_TOOLTIP_HTML}</html>
            case 13 => <html>Average <b>Read Speed</b> In Bytes Per Second{SORT_TOOLTIP_HTML} </html>
            case 14 => <html>Number Of <b>Local And Remote Blocks Written</b>{SORT_TOOLTIP_HTML}</html>
            case 15 => <html>Number Of <b>Remote Blocks Written</b>{SORT_TOOLTIP_HTML}</html>
            case 16 => <html><b>Ratio Of Local Block Writes vs Remote In %</b>{SORT_TOOLTIP_HTML}</html>
            case 17 => <html>Average <b>Write Speed</b> In Bytes Per Second{SORT_TOOLTIP_HTML} </html>
        }
    }

    @impl protected def textToFilter(row: Int) = rows(row).getName

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val g = rows(row)

        val m = g.getMetrics

        val total = m.getTotalSpaceSize
        val used = m.getUsedSpaceSize

        val usedPr =
            if (total > 0)
                used * 100.0 / total
            else
                -1.0

        val freePr = if (usedPr < 0) -1.0 else 100 - usedPr

        col match {
            case 0 => g.getName
            case 1 => total.asInstanceOf[AnyRef]
            case 2 => used.asInstanceOf[AnyRef]
            case 3 => usedPr.asInstanceOf[AnyRef]
            case 4 => m.getFreeSpaceSize.asInstanceOf[AnyRef]
            case 5 => freePr.asInstanceOf[AnyRef]
            case 6 => m.getFoldersCount.asInstanceOf[AnyRef]
            case 7 => m.getFilesCount.asInstanceOf[AnyRef]
            case 8 => m.getFilesOpenedForRead.asInstanceOf[AnyRef]
            case 9 => m.getFilesOpenedForWrite.asInstanceOf[AnyRef]
            case 10 => m.getBlocksRead.asInstanceOf[AnyRef]
            case 11 => m.getBlocksReadRemote.asInstanceOf[AnyRef]
            case 12 => if (m.getBlocksRead > 0)
                ((m.getBlocksRead - m.getBlocksReadRemote) * 100.0 / m.getBlocksRead).asInstanceOf[AnyRef]
            else
                -1.0.asInstanceOf[AnyRef]
            case 13 => if (m.getBytesReadTime > 0) (m.getBytesRead() * 1000000000.0 / m.getBytesReadTime).toLong else -1
            case 14 => m.getBlocksWritten.asInstanceOf[AnyRef]
            case 15 => m.getBlocksWrittenRemote.asInstanceOf[AnyRef]
            case 16 => if (m.getBlocksWritten > 0) ((m.getBlocksWritten - m.getBlocksWrittenRemote) * 100.0 / m.getBlocksWritten).asInstanceOf[AnyRef] else -1.0.asInstanceOf[AnyRef]
            case 17 => if (m.getBytesWriteTime > 0) (m.getBytesWritten * 1000000000.0 / m.getBytesWriteTime).toLong else -1
        }
    }

    private[this] def mkPath(row: Int) = {
        val g = rows(actualRowAt(row))

        val name = g.getName

        (name, arrow(
            <html><b>IGFS Name</b> => {g.getName}<br/><b>Default IGFS Mode</b> => {g.getMode}</html>
        ), Some(g.getMode)
        )
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorIgfsModeCellRenderer(mkPath, (row: Int) => filterRange(row, 0))

            case 1 =>
                new VisorMemoryCellRenderer(
                    notAvailableAsIcon = false,
                    tip = Some(<html><b>Total Capacity</b> => %s</html>),
                    unlimited = true,
                    align = 4)

            case 2 =>
                VisorMemoryCellRenderer(<html><b>Used Space</b> => %s</html>)

            case 3 =>
                VisorNumberCellRenderer(
                    <html><b>Used Space, %%</b> => %s</html>,
                    PERCENT_POSITIVE
                )

            case 4 =>
                VisorMemoryCellRenderer(<html><b>Free Space</b> => %s</html>)

            case 5 =>
                VisorNumberCellRenderer(
                    <html><b>Free Space, %%</b> => %s</html>,
                    PERCENT_POSITIVE
                )

            case 6 =>
                VisorNumberCellRenderer(<html><b>Number Of Folders</b> => %s</html>)

            case 7 =>
                VisorNumberCellRenderer(<html><b>Number Of Files</b> => %s</html>)

            case 8 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Files Opened For Read</b> => %s</html>
                )

            case 9 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Files Opened For Write</b> => %s</html>
                )

            case 10 =>
                VisorNumberCellRenderer(
                    <html>Number Of <b>Local And Remote Blocks Read</b> => %s</html>
                )

            case 11 =>
                VisorNumberCellRenderer(
                    <html>Number Of <b>Remote Blocks Read</b> => %s</html>
                )

            case 12 =>
                VisorNumberCellRenderer(
                    <html><b>Cache Read Ratio, %%</b> => %s</html>,
                    PERCENT_POSITIVE
                )

            case 13 =>
                VisorNumberCellRenderer(
                    <html>Average <b>Read Speed</b> In Bytes Per Second => %s</html>,
                    MEMORY_SPEED
                )

            case 14 =>
                VisorNumberCellRenderer(
                    <html>Number Of <b>Local And Remote Blocks Write</b> => %s</html>
                )

            case 15 =>
                VisorNumberCellRenderer(
                    <html>Number Of <b>Remote Blocks Write</b> => %s</html>
                )

            case 16 =>
                VisorNumberCellRenderer(
                    <html><b>Cache Write Ratio, %%</b> => %s</html>,
                    PERCENT_POSITIVE
                )

            case 17 =>
                VisorNumberCellRenderer(
                    <html>Average <b>Write Speed</b> In Bytes Per Second => %s</html>,
                    MEMORY_SPEED
                )
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorComparator.IGNORE_CASE_STR_COMP
            case _ => None
        }
    }

    private[this] var rows = Seq.empty[VisorIgfs]

    /**
     * Gets IGFSs for selected rows.
     *
     * @return IGFSs for selected rows.
     */
    def selectedIgfss() = selection(rows(_))

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).getName

    /**
     * Updates model with data.
     */
    def updateModel() {
        refreshAsync("updateIgfsTableModel", {
            val newRows = VisorGuiModel.cindy.igfss.values.toSeq
            if (rows.nonEmpty || newRows.nonEmpty) {
                eventQueue(() => {
                    preserveSelection(() => {
                        rows = newRows.sortBy(_.getName.toLowerCase)

                        notifyTableDataChanged()
                    })
                })
            }
        })
    }

    def cleanup() {
        VisorPreferences.unregister(this)
    }

    /**
     * Subscribes to update preferences events.
     */
    VisorPreferences.register(this, Set(
        IGFS_FREE_SPACE
    ), (pref) => {
        val col = pref match {
            case IGFS_FREE_SPACE => 5
            case _ => -1
        }

        // Update renderer.
        if (col > 0) sortableTable.getColumnModel.getColumn(sortableTable.convertColumnIndexToView(col)).setCellRenderer(cellRenderer(col))
    })
}
