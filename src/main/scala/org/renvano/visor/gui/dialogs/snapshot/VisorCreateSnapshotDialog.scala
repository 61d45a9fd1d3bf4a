package org.renvano.visor.gui.dialogs.snapshot

import java.awt.Window
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.grid.internal.visor.database.snapshot.VisorSnapshotInfo
import org.renvano.visor.common.VisorTimeouts
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNullableNameCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.data.VisorCacheWrapper

import scala.xml.Elem

/**
 * Create Snapshot caches dialog.
 */
class VisorCreateSnapshotDialog(
    fullSnapshot: Boolean,
    cachesOpt: Option[Seq[VisorCacheWrapper]],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorSnapshotTableModel(fullSnapshot, cachesOpt),
    <html><b>Closes</b> Snapshot Caches Dialog</html>,
    "compress",
    "Snapshot Caches",
    "Caches: {" + cachesOpt.map(_.length).getOrElse("all") + ":b}",
    "Caches To Snapshot"
){
    // Initialize background process UI.
    init(-1)
}

/**
 * Snapshot caches table model.
 */
class VisorSnapshotTableModel(fullSnapshot: Boolean, cachesOpt: Option[Seq[VisorCacheWrapper]]) extends AbstractTableModel
    with VisorActionTableModel {
    @impl protected def threadName(): String = "create-snapshot"

    /** Table rows. */
    private[this] val rows: Seq[VisorSnapshotRow] = cachesOpt.map(caches => caches.map(c =>
        VisorSnapshotRow(c.name, c.mode.toString)).sortBy(c => escapeName(c.name))).getOrElse(Seq(VisorSnapshotRow("All caches", "n/a")))

    /**
     * Starts snapshot creation.
     */
    @impl def start() {
        pool.spawn("createSnapshot", () => {
            try {
                val snapshot = new VisorSnapshotInfo.Builder()
                    .withSnapshotId(-1)
                    .withFullSnapshot(fullSnapshot)
                    .withCacheNames(cachesOpt.map(caches => toJavaList(caches.map(_.name))).orNull)
                    .withMessage("[src=Visor GUI, user=" + System.getProperty("user.name") + "]")
                    .build()

                cindy.createSnapshot(snapshot).get(VisorTimeouts.longTimeout())

                eventQueue(() => {
                    rows.foreach(row => {
                        row.succeed()
                        succeed()
                    })

                    notifyTableDataChanged()
                })

                doStep()

                VisorLogger.info("Visor finished snapshot caches.")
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

                    VisorLogger.omg("Visor failed to snapshot caches.", e)
            }

            cindy.refreshLater()
        })
    }

    @impl def getColumnCount(): Int = 3

    @impl def getRowCount(): Int = rows.length

    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        colIdx match {
            case 0 => row.name
            case 1 => row.mode
            case 2 => row.state
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Snapshot Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNullableNameCellRenderer.cache()
            case 1 => new VisorTextCellRenderer(2)
            case 2 => new VisorAnimatedCellRenderer()
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Mode"
            case 2 => "Status"
        }
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 50
            case 1 => 25
            case 2 => 25
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name
}

/**
 * Companion object.
 */
object VisorCreateSnapshotDialog {
    /**
     * Opens create snapshot dialog for selected caches.
     *
     * @param cachesOpt Collection of caches have to be snapshot. If None then all caches.
     *
     */
    def openFor(fullSnapshot: Boolean, cachesOpt: Option[Seq[VisorCacheWrapper]], win: Window) {
        new VisorCreateSnapshotDialog(fullSnapshot, cachesOpt, win).centerShow()
    }
}

/**
 * Snapshot table row.
 */
private case class VisorSnapshotRow(
    name: String,
    mode: String
) extends VisorActionTableModelRow
