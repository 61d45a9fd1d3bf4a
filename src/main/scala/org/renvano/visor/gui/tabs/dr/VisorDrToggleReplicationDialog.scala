package org.renvano.visor.gui.tabs.dr

import java.awt.Window
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.apache.ignite.internal.util.lang.GridFunc
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.tabs.dr.VisorDrToggleReplicationTableModel._
import org.renvano.visor.utils._
import org.jetbrains.annotations.Nullable

import scala.annotation.switch
import scala.xml.Elem

private final class VisorDrToggleReplicationDialog(caches: Seq[String], win: Window, icon: String) extends
    VisorActionDialog (
        win,
        new VisorDrToggleReplicationTableModel(caches),
        <html><b>Closes</b> Toggle Caches Replication Dialog</html>,
        icon,
        "Toggle Caches Replication",
        "Caches: {" + caches.size + ":b}",
        "No Caches To Toggle Replication"
    )

/**
 * @param caches Names of caches to toggle replication for.
 */
class VisorDrToggleReplicationTableModel(caches: Seq[String]) extends AbstractTableModel with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    private[this] val rows = caches.map(cache => new VisorDrToggleReplicationRow(cache))

    val nodes = VisorGuiModel.cindy.nodesById

    @impl protected def threadName(): String = "ToggleReplication"

    /**
     * Toggles replication of every cache in a separate background thread,
     * then waits for metrics until every row is marked as succeeded or failed.
     */
    @impl def start() {
        if (rows.nonEmpty)
            pool.spawn("toggleDrReplication", () => {
                val resumeNeeded = VisorGuiModel.cindy.drSenderCacheReplicationSuspended(rows.head.cache)._1

                val msg = if (resumeNeeded) "resume" else "suspend"

                /**
                  * @param row Row to mark.
                  * @param e Error.
                  */
                def rowFailed(row: VisorDrToggleReplicationRow, e: Throwable) {
                    VisorGuiUtils.edtInvokeAndWait {
                        row.failed()

                        failed()

                        VisorLogger.omg(
                            <html>Visor failed to {msg} replication for cache: <b>{escapeName(row.cache)}</b>.</html>, e)

                        notifyTableDataChanged()
                    }
                }

                rows.map(row => {
                    val cache = row.cache

                    pool.spawn("changeDrSenderReplicationState", () => {
                        try {
                            VisorDebug.debugModel()

                            VisorGuiUtils.edtInvokeAndWait(link(DR_SENDER_GRP, escapeName(cache)))

                            VisorGuiModel.cindy.drSenderCacheChangeReplicationState(cache, resumeNeeded)
                        }
                        catch {
                            case e: Throwable => rowFailed(row, e)
                        }
                    })
                }).foreach(_.get())

                VisorGuiUtils.perceptualDelay()

                VisorGuiModel.cindy.refreshLater()

                do {
                    VisorGuiModel.cindy.awaitMetricsFirstRefresh(60 * 1000L)

                    VisorGuiUtils.perceptualDelay()

                    rows.filter(r => !r.done).foreach(row => {
                        try {
                            val cache = row.cache

                            val status = VisorGuiModel.cindy.drSenderCacheReplicationSuspended(cache)

                            if (status._2) {
                                // Suspended state did not change, so toggling failed.
                                if (status._1 == resumeNeeded) {
                                    val replError = VisorGuiModel.cindy.drCacheMetrics.values.flatten.find((drcm) => {
                                        GridFunc.eq(cache, drcm.getName) &&
                                            drcm.getDrSendMetrics != null &&
                                            drcm.getDrSendMetrics.getStatus != null &&
                                            !GridFunc.isEmpty(drcm.getDrSendMetrics.getStatus.getErrorMessage)
                                    }) match {
                                        case Some(c) => c.getDrSendMetrics.getStatus.getErrorMessage
                                        case None => ""
                                    }

                                    throw new IllegalStateException(
                                        s"Visor failed to $msg replication for cache: ${escapeName(cache)}." +
                                            (if (replError.nonEmpty) " Reason: " + replError else "")
                                    )
                                }

                                VisorGuiUtils.edtInvokeAndWait {
                                    row.succeed()

                                    succeed()

                                    notifyTableDataChanged()
                                }
                            }
                        }
                        catch {
                            case e: Throwable => rowFailed(row, e)
                        }
                    })
                }
                while (rows.exists(!_.done) && !Thread.currentThread().isInterrupted)
            })
    }

    @impl def getColumnCount(): Int = 2
    @impl def getRowCount(): Int = rows.length
    @impl def valueAt(rowIdx: Int, colIdx: Int): Any = {
        val row = rows(rowIdx)

        VisorDrToggleReplicationTableModel.this.synchronized {
            (colIdx: @switch) match {
                case 0 => row.cache
                case 1 => row.state
            }
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = {
        (col: @switch) match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Toggle Cache Replication Status</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        (col: @switch) match {
            case 0 => new VisorNullableNameCellRenderer(<html><b>Cache Name</b> => %s</html>)
            case 1 => new VisorAnimatedCellRenderer()
        }
    }

    override def getColumnName(col: Int): String = {
        (col: @switch) match {
            case 0 => "Cache Name"
            case 1 => "Status"
        }
    }

    override def columnWidth(col: Int): Double = {
        (col: @switch) match {
            case 0 => 70d
            case 1 => 30d
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).cache
}

/**
 * Companion object.
 */
object VisorDrToggleReplicationDialog {
    /**
     *
     * @param caches Caches to toggle replication for.
     * @param win Parent window.
     * @param icon Loading icon ID.
     */
    def openFor(caches: Seq[String], win: Window, icon: String) {
        new VisorDrToggleReplicationDialog(caches, win, icon).centerShow()
    }
}

/**
 * Companion object.
 */
object VisorDrToggleReplicationTableModel {
    /**
     * Group name.
     */
    final val DR_SENDER_GRP = "DR_SENDER_GRP"
}

/**
 * Data table row.
 */
private case class VisorDrToggleReplicationRow(@Nullable cache: String) extends VisorActionTableModelRow
