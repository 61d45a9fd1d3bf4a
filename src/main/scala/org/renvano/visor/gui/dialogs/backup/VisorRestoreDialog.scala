package org.renvano.visor.gui.dialogs.backup

import java.awt.Window
import javax.swing.table.{TableCellRenderer, AbstractTableModel}

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.grid.internal.visor.db._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNullableNameCellRenderer}
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel

import scala.collection.JavaConversions._
import scala.collection.Seq
import scala.xml.Elem

/**
 * Dialog to restore caches from backup.
 */
class VisorRestoreDialog(backup: VisorBackupInfo, win: Window) extends VisorActionDialog[VisorRestoreTableModel](
    win,
    new VisorRestoreTableModel(backup),
    <html><b>Closes</b> Restore Caches Dialog</html>,
    "cube_blue",
    "Restore Caches From Backup",
    "Caches: {" + backup.getCacheNames.size() + ":b}",
    "Caches To Restore"
) { init(-1) }

/**
 * Cache restore table model.
 */
class VisorRestoreTableModel(backup: VisorBackupInfo)
    extends AbstractTableModel with VisorActionTableModel {
    assert(backup != null)
    assert(backup.getCacheNames.nonEmpty)

    /** Thread name for restore action. */
    @impl protected def threadName() = "restore"

    /** Rows sorted by escaped cache name. */
    private[this] val rows: Seq[VisorRestoreRow] =
        backup.getCacheNames.map(c => VisorRestoreRow(c)).toSeq.sortBy(r => escapeName(r.cache))

    /**
     * Start action.
     */
    @impl def start() {
        pool.spawn(() => {
            try {
                VisorGuiModel.cindy.restore(backup).get

                eventQueue(() => {
                    rows.foreach(row => { row.succeed(); succeed() })

                    notifyTableDataChanged()
                })

                doStep()

                VisorLogger.info("Visor finished restore from backup.")
            }
            catch {
                case e: Throwable =>
                    eventQueue(() => {
                        rows.foreach(row => { row.failed(); failed() })

                        notifyTableDataChanged()
                    })

                    doStep(failed = true)

                    VisorLogger.omg("Visor failed to restore from backup.", e)
            }

            VisorGuiModel.cindy.refreshLater()
        })
    }

    @impl def getColumnCount(): Int = 2

    @impl def getRowCount(): Int = rows.length

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        val cache = row.cache

        colIdx match {
            case 0 => cache
            case 1 => row.state
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Status"
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 75
            case 1 => 25
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Restore Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNullableNameCellRenderer.cache()
            case 1 => new VisorAnimatedCellRenderer
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).cache
}

/** Restore table row. */
private case class VisorRestoreRow(cache: String) extends VisorActionTableModelRow

object VisorRestoreDialog {
    def openFor(backup: VisorBackupInfo, win: Window) {
        new VisorRestoreDialog(backup, win) centerShow()
    }
}
