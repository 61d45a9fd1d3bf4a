package org.renvano.visor.gui.tabs.ggfs

import java.awt.Window

import org.renvano.visor.gui.common.renderers.{VisorAnimationState, VisorAnimatedCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.data.VisorGgfs
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import VisorAnimationState._
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.visor.gui.log.VisorLogger

/**
 * ggfs format dialog.
 */
class VisorGgfsFormatDialog(ggfss: Seq[VisorGgfs], win: Window) extends VisorActionDialog(
    win,
    new VisorGgfsFormatTableModel(ggfss),
    <html><b>Closes</b>Format GGFS Dialog</html>,
    "brush",
    "Format GGFS",
    "GGFS Instances To Format: {" + ggfss.length + ":b}") {
    // No-op.
}

object VisorGgfsFormatDialog extends Serializable {
    /**
     * Opens format ggfs dialog.
     *
     * @param ggfss GGFS to format.
     * @param win Parent window.
     */
    def openFor(ggfss: Seq[VisorGgfs], win: Window) {
        new VisorGgfsFormatDialog(ggfss, win).centerShow()
    }
}

/** GGFS instance format result row. */
private case class VisorGgfsFormatRow(
    ggfs: VisorGgfs) {
    val ggfsName = ggfs.name

    @volatile private var status: VisorAnimationState = PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    def value(col: Int): Comparable[_ >: String with VisorAnimationState <: Comparable[_ >:
        String with VisorAnimationState <: java.io.Serializable] with java.io.Serializable] with java.io.Serializable = {
        col match {
            case 0 => ggfsName
            case 1 => status
        }
    }
}

/**
 * GGFS format table model.
 */
private class VisorGgfsFormatTableModel(ggfss: Seq[VisorGgfs]) extends AbstractTableModel
    with VisorActionTableModel {
    assert(ggfss != null)
    assert(ggfss.nonEmpty)

    private[this] val rows = ggfss.map(new VisorGgfsFormatRow(_))

    @impl protected def threadName(): String = "ggfs-format"

    private[this] def failed(row: VisorGgfsFormatRow, e: Exception) {
        failCnt.getAndIncrement()

        VisorLogger.omg("Visor failed to format GGFS instance: %s.".format(row.ggfsName), e)

        VisorGuiUtils.eventQueue {
            row.finish(false)

            notifyTableDataChanged()
        }
    }

    @impl def start() {
        pool.submit(toVisorRunnable(() => {
            for (row <- rows) {
                try {
                    if (VisorGuiModel.cindy.ggfsFormat(row.ggfsName)) {
                        okCnt.getAndIncrement()

                        VisorLogger.fyi("Visor format GGFS instance: %s.".format(row.ggfsName))

                        VisorGuiUtils.eventQueue {
                            row.finish(true)

                            notifyTableDataChanged()
                        }
                    }
                    else
                        failed(row, null)
                }
                catch {
                    case e: Exception => failed(row, e)
                }
            }
        }))
    }

    @impl def getColumnCount() = 2

    @impl def getRowCount() = rows.size

    @impl def valueAt(row: Int, col: Int) = rows(row).value(col)

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>GGFS Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Format Operation Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorAnimatedCellRenderer
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "GGFS Name"
            case 1 => "Status"
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => 300
            case 1 => 100
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).ggfsName
}
