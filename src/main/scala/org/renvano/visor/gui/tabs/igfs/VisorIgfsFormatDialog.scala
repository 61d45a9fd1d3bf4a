package org.renvano.visor.gui.tabs.igfs

import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.Window
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.apache.ignite.internal.visor.igfs.VisorIgfs
import org.renvano.visor.gui.common.table.{VisorActionTableModelRow, VisorActionTableModel}
import javax.swing.SwingConstants
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import collection.Seq
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorAnimatedCellRenderer}
import org.renvano.visor.fs.VisorFileProtocol
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.VisorGuiManager

/**
 * Format IGFS dialog.
 */
class VisorIgfsFormatDialog(igfss: Seq[VisorIgfs], win: Window)
    extends VisorActionDialog(
        win,
        new VisorIgfsFormatTableModel(igfss),
        <html><b>Closes</b> Format IGFS Dialog</html>,
        "brush",
        "Format IGFS",
        "IGFS Instances To Format: {" + igfss.length + ":b}",
        "No IGFS To Format") {
}

/**
 * Format IGFS row.
 *
 * @param igfs IGFS.
 */
private case class VisorIgfsFormatRow(
    igfs: VisorIgfs
) extends VisorActionTableModelRow {
    val igfsName = igfs.getName
}

/**
 * Table model for Format IGFS table.
 *
 * @param igfss IGFSs to show in table.
 */
private class VisorIgfsFormatTableModel(igfss: Seq[VisorIgfs])
    extends  AbstractTableModel with VisorActionTableModel {
    assert(igfss != null)
    assert(igfss.nonEmpty)

    private[this] val rows = igfss.map(VisorIgfsFormatRow(_)).sortBy(_.igfsName)

    @impl protected def threadName(): String = "igfs-format"

    private[this] def failed(row: VisorIgfsFormatRow, e: Throwable) {
        failed()

        VisorLogger.omg("Visor failed to format IGFS instance: %s.".format(row.igfsName), e)

        eventQueue {
            row.failed()

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.spawn("formatIgfs", () => {
            rows foreach (row => {
                VisorDebug.debugModel()

                try {
                    if (VisorGuiModel.cindy.igfsFormat(row.igfsName)) {
                        succeed()

                        VisorLogger.fyi("Visor format IGFS instance: %s.".format(row.igfsName))

                        eventQueue {
                            row.succeed()

                            notifyTableDataChanged()
                        }
                    }
                    else
                        failed(row, null)
                }
                catch {
                    case e: Throwable => failed(row, e)
                }

                // Refresh file manager tabs once every instance has been processed.
                if (pendingCount == 0)
                    eventQueue {
                        VisorGuiManager.frame.refreshFileManagerTabs(VisorFileProtocol.IGFS)
                    }
            })
        })
    }

    @impl def getColumnCount(): Int = 2

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val igfs = rows(row)

        col match {
            case 0 => igfs.igfsName
            case 1 => igfs.state
        }
    }

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String =
        col match {
            case 0 => "IGFS Name"
            case 1 => "Status"
        }

    @impl def getToolTipTextXml(col: Int): xml.Elem =
        col match {
            case 0 => <html><b>IGFS Name</b>{SORT_TOOLTIP_HTML}</html>

            case 1 => <html><b>Format Operation Status</b>{SORT_TOOLTIP_HTML}</html>
        }

    /**
     * Returns cell renderer for given column.
     *
     * @param col Column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)

            case 1 => new VisorAnimatedCellRenderer()
        }

    /**
     * @param col Column index.
     * @return Column preferred width.
     */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 90
            case 1 => 10
        }
    }

    /**
     * @param actualRow Row index.
     * @return Unique identifier for pointed row.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).igfsName
}

/**
 * Companion object that does initialization of Format IGFS dialog.
 */
object VisorIgfsFormatDialog extends Serializable {
    /**
     * Function that create and show Format IGFS dialog.
     *
     * @param igfss IGFS instances to format.
     */
    def openFor(igfss: Seq[VisorIgfs], win: Window) {
        new VisorIgfsFormatDialog(igfss, win) centerShow()
    }
}
