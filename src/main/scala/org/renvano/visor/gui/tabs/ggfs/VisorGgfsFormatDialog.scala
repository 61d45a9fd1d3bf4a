package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import java.awt.Window
import javax.swing.SwingConstants
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.visor.fs.VisorFileProtocol
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorGgfs
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.grid.util.scala.impl

/**
 * Format GGFS dialog implementation.
 *
 * @param ggfss GGFS instances to format.
 */
class VisorGgfsFormatDialog(ggfss: Seq[VisorGgfs], win: Window) extends
    VisorActionDialog(win, new VisorGgfsFormatTableModel(ggfss),
        // Description.
        <html><b>Closes</b> Format GGFS Dialog</html>,

        // Glyph & title.
        "brush", "Format GGFS",

        // Header.
        s"GGFS Instances To Format: {${ggfss.length}:b}"
)

/**
 * GGFS instance row in format table model.
 */
private case class VisorGgfsFormatRow(ggfs: VisorGgfs) {
    /** GGFS instance name. */
    val ggfsName = ggfs.name

    /** Current format state. */
    @volatile var status = PENDING

    /**
     * @param success `True` for success and `false` for failure.
     */
    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }
}

/**
 * Table model for GGFS instances to format.
 *
 * @param ggfss GGFS instances to format.
 */
private class VisorGgfsFormatTableModel(ggfss: Seq[VisorGgfs])
    extends AbstractTableModel with VisorActionTableModel {
    assert(ggfss != null)
    assert(ggfss.nonEmpty)

    /** Rows for all GGFS instances, sorted by name. */
    private[this] val rows = (for (ggfs <- ggfss) yield new VisorGgfsFormatRow(ggfs)).sortBy(_.ggfsName)

    @impl protected def threadName(): String = "ggfs-format"

    @impl def start() {
        pool.submit(toVisorRunnable(() => {
            this.rows.foreach(row => {
                try {
                    if (VisorGuiModel.cindy.ggfsFormat(row.ggfsName)) {
                        succeed()

                        VisorLogger.fyi("Visor format GGFS instance: %s.".format(row.ggfsName))

                        VisorGuiUtils.eventQueue({ row.finish(true); notifyTableDataChanged() })
                    }
                    else
                        failed(row, null)
                }
                catch {
                    case e: Exception => failed(row, e)
                }

                if (pendingCount == 0)
                    VisorGuiManager.frame.refreshFileManagerTabs(VisorFileProtocol.GGFS)
            })
        }))
    }

    /** Process failed case. */
    private[this] def failed(row: VisorGgfsFormatRow, e: Exception) {
        failed()

        VisorLogger.omg("Visor failed to format GGFS instance: %s.".format(row.ggfsName), e)

        VisorGuiUtils.eventQueue({ row.finish(false); notifyTableDataChanged() })
    }

    @impl def getColumnCount(): Int = 2
    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val ggfs = rows(row)

        col match {
            case 0 => ggfs.ggfsName
            case 1 => ggfs.status
        }
    }

    override def getColumnName(col: Int) =
        col match {
            case 0 => "GGFS Name"
            case 1 => "Status"
        }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html><b>GGFS Name</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => VisorGuiUtils.xmlElementToString(
                <html><b>Format Operation Status</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)
            case 1 => new VisorAnimatedCellRenderer
        }

    override def columnWidth(col: Int) =
        col match {
            case 0 => 300
            case 1 => 100
        }

    @impl def selectionKeyAt(actualRow: Int): String =
        rows(actualRow).ggfsName
}

/**
 * Format GGFS dialog.
 */
object VisorGgfsFormatDialog extends Serializable {
    /**
     * Opens dialog.
     *
     * @param ggfss GGFS instances to format.
     * @param win Owner window.
     */
    def openFor(ggfss: Seq[VisorGgfs], win: Window): Unit = {
        new VisorGgfsFormatDialog(ggfss, win).centerShow()
    }
}
