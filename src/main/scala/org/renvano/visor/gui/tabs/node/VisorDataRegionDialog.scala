package org.renvano.visor.gui.tabs.node

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme
import org.apache.ignite.internal.visor.node.VisorDataRegionConfiguration

import java.awt.Window
import java.util
import javax.swing.ImageIcon
import javax.swing.table.TableCellRenderer

import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * Dialog to show Data Regions.
 *
 * @param win Parent window.
 * @param objFullName Data Regions base info.
 */
class VisorDataRegionDialog(
    private[this] val win: Window,
    private[this] val objFullName: String)
        extends VisorValueDialog[util.Collection[VisorDataRegionConfiguration]](
            win,
            objFullName,
            "Data Regions",
            <html>Dynamically <b>Filter</b> Table By <b>Data Region Name</b></html>,
            new VisorDataRegionTableModel) {
    notResizable(1200, 600)
}

/**
 * Data Region table model.
 */
class VisorDataRegionTableModel extends VisorValueTableModel[util.Collection[VisorDataRegionConfiguration]] {
    /** Cached rows. */
    private[this] var rows: Seq[VisorDataRegionConfiguration] = Seq.empty

    @impl def getColumnCount(): Int = 12

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Initial"
            case 2 => "Maximum"
            case 3 => "Swap Path"
            case 4 => "Mode"
            case 5 => "Threshold"
            case 6 => "Empty Pages Pool Size"
            case 7=> "Enabled"
            case 8 => "Sub Interval Count"
            case 9 => "Rate Time Interval"
            case 10 => "Enabled"
            case 11 => "Checkpoint Page Buffer"
        }
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.getName
            case 1 => r.getInitialSize
            case 2 => r.getMaxSize
            case 3 => r.getSwapPath
            case 4 => r.getPageEvictionMode
            case 5 => r.getEvictionThreshold
            case 6 => r.getEmptyPagesPoolSize
            case 7 => r.isMetricsEnabled
            case 8 => r.getMetricsSubIntervalCount
            case 9 => r.getMetricsRateTimeInterval
            case 10 => r.isPersistenceEnabled
            case 11 => r.getCheckpointPageBufferSize
        }
    }

    /**
     * Tables header tool tips.
     */
    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 =>
                <html>
                    <b>Data Region Name</b>{SORT_TOOLTIP_HTML}
                </html>
            case 1 =>
                <html>
                    <b>Initial Memory Region Size Defined By This Data Region</b>{SORT_TOOLTIP_HTML}
                </html>
            case 2 =>
                <html>
                    <b>Maximum Memory Region Size Defined By This Data Region</b>{SORT_TOOLTIP_HTML}
                </html>
            case 3 =>
                <html>
                    <b>An Optional Path To A Memory Mapped File For This Data Region</b>{SORT_TOOLTIP_HTML}
                </html>
            case 4 =>
                <html>
                    <b>An Algorithm For Memory Pages Eviction</b>{SORT_TOOLTIP_HTML}
                </html>
            case 5 =>
                <html>
                    <b>A Threshold For Memory Pages Eviction Initiation</b>{SORT_TOOLTIP_HTML}
                </html>
            case 6 =>
                <html>
                    <b>The Minimal Number Of Empty Pages To Be Present In Reuse Lists For This Data Region</b>{SORT_TOOLTIP_HTML}
                </html>
            case 7 =>
                <html>
                    <b>Whether Memory Metrics Are Enabled By Default On Node Startup</b>{SORT_TOOLTIP_HTML}
                </html>
            case 8 =>
                <html>
                    <b>A Number Of Sub-Intervals The Whole Rate Time Interval Will Be Split Into To Calculate Allocation And Eviction Rates</b>{SORT_TOOLTIP_HTML}
                </html>
            case 9 =>
                <html>
                    <b>Time Interval For Allocation Rate And Eviction Rate Monitoring Purposes</b>{SORT_TOOLTIP_HTML}
                </html>
            case 10 =>
                <html>
                    <b>Enable Ignite Native Persistence</b>{SORT_TOOLTIP_HTML}
                </html>
            case 11 =>
                <html>
                    <b>Amount of memory allocated for a checkpoint temporary buffer</b>{SORT_TOOLTIP_HTML}
                </html>
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 1 | 3 => 10
            case _=> 8
        }
    }

    private def iconMk(data: Any): ImageIcon = {
        if (data.asInstanceOf[Boolean]) VisorTheme.SUCCESS_ICON else VisorTheme.FAILED_ICON
    }

    private def tipMk(data: Any): String = {
        if (data.asInstanceOf[Boolean]) "Enabled" else "Disabled"
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(leftPadding = 2, highlight = filterRange(_, col))
            case 1 => VisorMemoryCellRenderer(<html><b>Initial Size</b> => %s</html>)
            case 2 => VisorMemoryCellRenderer(<html><b>Max Size</b> => %s</html>)
            case 7 => new VisorIconCellRenderer(
                <html><b>Metrics Enabled</b> => %s</html>,
                (data: Any) => iconMk(data),
                (data: Any) => tipMk(data),
                (data: Any) => tipMk(data)
            )
            case 9 => new VisorTimeRangeCellRenderer(<html><b>Metrics Rate Time Interval</b> => %s</html>)
            case 10 => new VisorIconCellRenderer(
                <html><b>Persistence Enabled</b> => %s</html>,
                (data: Any) => iconMk(data),
                (data: Any) => tipMk(data),
                (data: Any) => tipMk(data)
            )
            case 11 => VisorMemoryCellRenderer(<html><b>Checkpoint page buffer</b> => %s</html>)
            case _ => new VisorTextCellRenderer(leftPadding = 2)
        }
    }

    @impl def selectionKeyAt(row: Int): Any = rows(row).getName

    @impl def unfilteredRowCount: Int = rows.size
    
    @impl def updateModel(values: util.Collection[VisorDataRegionConfiguration]) {
        VisorGuiUtils.eventQueue {
            () =>
                rows = values.toSeq
                notifyTableDataChanged()
        }
    }

    /**
     * @param row Row.
     * @return Text for filter.
     */
    @impl protected def textToFilter(row: Int): String = rows(row).getName

    override val groupedColumns: Seq[(String, Seq[Int])] = Seq(
        "Sizes" -> Seq(1, 2),
        "Eviction" -> Seq(4, 5),
        "Metrics" -> Seq(7, 8, 9),
        "Persistence" -> Seq(10, 11)
    )
}
