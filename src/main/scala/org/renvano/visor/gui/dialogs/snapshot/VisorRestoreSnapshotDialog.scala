package org.renvano.visor.gui.dialogs.snapshot

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils
import org.renvano.grid.internal.visor.database.snapshot.VisorSnapshotInfo
import org.renvano.visor._
import org.renvano.visor.common.VisorTimeouts
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNullableNameCellRenderer}
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel

import java.awt._
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * "Restore snapshot" dialog implementation.
 */
class VisorRestoreSnapshotDialog(
    snapshot: VisorSnapshotInfo,
    win: Window
    ) extends VisorActionDialog(
        win,
        new VisorRestoreSnapshotTableModel(snapshot),
        <html><b>Closes</b> Restore Caches Dialog</html>,
        "cube_blue",
        "Restore Caches From Snapshot",
        s"Caches: {${snapshot.getCacheNames.size()}:b}",
        "Caches To Restore") {

    init(-1)
}

/**
 * Model for restore snapshot action.
 */
class VisorRestoreSnapshotTableModel(snapshot: VisorSnapshotInfo)
    extends AbstractTableModel with VisorActionTableModel {
    assert(snapshot != null)
    assert(snapshot.getCacheNames.nonEmpty)

    @impl protected def threadName() = "restore-snapshot"

    private[this] val rows = snapshot.getCacheNames.map(VisorRestoreSnapshotRow(_)).toSeq
        .sortBy(r => VisorTaskUtils.escapeName(r.cache))

    @impl def start() {
        pool.spawn("restoreSnapshot", () => {
            try {
                VisorGuiModel.cindy.restoreSnapshot(snapshot).get(VisorTimeouts.longTimeout)

                eventQueue(() => {
                    rows.foreach(row => {
                        row.succeed()

                        succeed()
                    })

                    notifyTableDataChanged()
                })

                doStep()

                VisorLogger.info("Visor finished restore from snapshot.")
            }
            catch {
                case e: Throwable =>
                    eventQueue(() => {
                        rows.foreach(row => {
                            row.failed()

                            failed()
                        })

                        notifyTableDataChanged()
                    })

                    doStep(failed = true)

                    VisorLogger.omg("Visor failed to restore from snapshot.", e)
            }

            VisorGuiModel.cindy.refreshLater()
        })
    }

    @impl def getColumnCount() = 2

    @impl def getRowCount() = rows.length

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)
        val cache = row.cache

        colIdx match {
            case 0 => cache
            case 1 => row.state
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Restore Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Name"
            case 1 => "Status"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNullableNameCellRenderer.cache()
            case 1 => new VisorAnimatedCellRenderer
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 75
            case 1 => 25
        }
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).cache
}

/**
 * Restore snapshot row.
 */
private case class VisorRestoreSnapshotRow(cache: String) extends VisorActionTableModelRow

/**
  * Companion object that does utility job.
  */
object VisorRestoreSnapshotDialog {
    /**
     * Creates new Restore Snapshot dialog.
     *
     * @param snapshot Snapshot to restore.
     * @param win Parent window.
     */
    def openFor(snapshot: VisorSnapshotInfo, win: Window) {
        new VisorRestoreSnapshotDialog(snapshot, win).centerShow()
    }
}
