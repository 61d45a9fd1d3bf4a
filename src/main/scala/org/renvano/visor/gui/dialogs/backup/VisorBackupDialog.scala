package org.renvano.visor.gui.dialogs.backup

import org.apache.ignite.internal.visor.cache.VisorCache

import java.awt._

import org.apache.ignite.internal.util.scala.impl

import scala.collection.JavaConversions._
import javax.swing.table._

import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.grid.internal.visor.db._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.{VisorCollectionUtils, VisorGuiUtils}

import scala.xml._

/**
 * Backup caches dialog.
 */
class VisorBackupDialog(
    incremental: Boolean,
    caches: Seq[VisorCache],
    win: Window)
    extends VisorActionDialog(win,
        new VisorBackupTableModel(incremental, caches),
        <html><b>Closes</b> Backup Caches Dialog</html>,
        "compress",
        "Backup Caches",
        "Caches: {" + caches.length + ":b}",
        "Caches To Backup") {
    init(-1)
}

/**
 * Confirmation about caches backup table model.
 *
 * @param caches Caches to backup.
 */
class VisorBackupTableModel(incremental: Boolean, caches: Seq[VisorCache]) extends AbstractTableModel
    with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    @impl protected def threadName(): String = "backup"

    /** Backup results table rows. */
    private[this] val rows: Seq[VisorBackupRow] =
        caches.map(c => VisorBackupRow(c)).sortBy(row => escapeName(row.cache.name))

    /**
     * Start action.
     */
    @impl def start() {
        pool.spawn {
            try {
                val backup = new VisorBackupInfo(0, incremental, null,
                    VisorCollectionUtils.toJavaList(caches.map(_.name)))

                VisorGuiModel.cindy.backup(backup).get

                VisorGuiUtils.eventQueue {
                    rows.foreach(row => {
                        row.succeed()

                        succeed()
                    })

                    notifyTableDataChanged()
                }

                doStep()

                VisorLogger.info("Visor finished backup caches.")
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

                    VisorLogger.omg("Visor failed to backup caches.", e)
            }

            VisorGuiModel.cindy.refreshLater()
        }
    }

    /** Number of columns. */
    @impl def getColumnCount(): Int = 3

    /** Number of rows. */
    @impl def getRowCount(): Int = rows.length

    /** Get value for specified cell. */
    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        val c = row.cache

        colIdx match {
            case 0 => c.name
            case 1 => c.mode
            case 2 => row.state
        }
    }

    /** Tool tips for table header. */
    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Backup Status</b>{SORT_TOOLTIP_HTML}</html>
    }

    /** Renderers for table cells. */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => VisorNullableNameCellRenderer.cache()
        case 1 => new VisorTextCellRenderer(2)
        case 2 => new VisorAnimatedCellRenderer()
    }

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Mode"
        case 2 => "Status"
    }

    override def columnWidth(col: Int) = col match {
        case 0 => 50d
        case 1 => 25d
        case 2 => 25d
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).cache.name
}

/** Row of the backup table for a single cache. */
private case class VisorBackupRow(cache: VisorCache) extends VisorActionTableModelRow

object VisorBackupDialog extends Serializable {
    def openFor(
        incremental: Boolean,
        caches: Seq[VisorCache],
        win: Window) {
        new VisorBackupDialog(incremental, caches, win).centerShow()
    }
}
