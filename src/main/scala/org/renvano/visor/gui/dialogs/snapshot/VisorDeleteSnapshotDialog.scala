package org.renvano.visor.gui.dialogs.snapshot

import java.awt.Window

import org.apache.ignite.internal.util.scala.impl

import org.renvano.grid.internal.visor.database.snapshot.VisorSnapshotInfo
import org.renvano.visor.common.VisorTimeouts._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import scala.xml.Elem

/**
 * ''Delete Snapshot'' dialog.
 */
class VisorDeleteSnapshotDialog(
    snapshot: VisorSnapshotInfo,
    win: Window
) extends VisorActionDialog(
    win,
    new VisorDeleteSnapshotTableModel(snapshot),
    closeBtnTooltip =
        <html><b>Closes</b> Delete Snapshot Dialog</html>,
    bannerIco = "cube_blue",
    bannerTitle = "Delete Snapshot",
    bannerSubTitle = "Snapshot ID: {" + snapshot.getSnapshotId + ":b}",
    overlayMsg = "Snapshot To Delete"
) {
    init(-1)
}

/**
 * Companion object.
 */
object VisorDeleteSnapshotDialog extends Serializable {
    /**
     * @param snapshot Snapshot to delete.
     * @param win Parent window.
     */
    def openFor(snapshot: VisorSnapshotInfo, win: Window) {
        new VisorDeleteSnapshotDialog(snapshot, win).centerShow()
    }
}

/**
 * UI for deleting snapshots.
 */
class VisorDeleteSnapshotTableModel(snapshot: VisorSnapshotInfo)
    extends AbstractTableModel with VisorActionTableModel {

    assert(snapshot != null)

    /** Delete snapshots. */
    private[this] val rows = Seq(VisorDeleteSnapshotRow(snapshot.getSnapshotId))

    @impl protected def threadName(): String = "delete-snapshot"

    @impl def start() {
        pool.spawn("deleteSnapshot", () => {
            try {
                VisorGuiModel.cindy.deleteSnapshot(snapshot).get(longTimeout())

                VisorGuiUtils.eventQueue {
                    rows.foreach(row => {
                        row.succeed()

                        succeed()
                    })

                    notifyTableDataChanged()
                }

                doStep()

                VisorLogger.info("Visor finished delete snapshot.")
            }
            catch {
                case e: Throwable =>
                    VisorGuiUtils.eventQueue {
                        rows.foreach(row => {
                            row.failed()

                            failed()
                        })

                        notifyTableDataChanged()
                    }

                    doStep(failed = true)

                    VisorLogger.omg("Visor failed to delete snapshot.", e)
            }

            VisorGuiModel.cindy.refreshLater()
        })
    }

    @impl def getColumnCount() = 2

    @impl def getRowCount() = rows.length

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        colIdx match {
            case 0 => row.id
            case 1 => row.state
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 =>
                <html><b>Snapshot ID</b>{SORT_TOOLTIP_HTML}</html>

            case 1 =>
                <html><b>Delete Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer
            case 1 => new VisorAnimatedCellRenderer
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Snapshot ID"
            case 1 => "Status"
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 75
            case 1 => 25
        }
    }

    @impl def selectionKeyAt(actualRow: Int): Long = rows(actualRow).id
}

/**
 * Descriptor for one delete snapshot.
 *
 * @param id Snapshot ID.
 */
private case class VisorDeleteSnapshotRow(id: Long) extends VisorActionTableModelRow
