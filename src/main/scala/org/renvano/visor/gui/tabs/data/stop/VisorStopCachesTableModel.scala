package org.renvano.visor.gui.tabs.data.stop

import java.awt.Window
import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.utils._

import scala.xml._

/**
 * Stop Caches table model.
 *
 * @param caches Initial collection of caches to put in table.
 * @param win Parent window.
 */
private[stop] class VisorStopCachesTableModel(private[this] val caches: Seq[String], private[this] val win: Window)
    extends AbstractTableModel with VisorActionTableModel {
    assert(caches != null)
    assert(caches.nonEmpty)

    /** Table rows. */
    private[this] val rows = {
        caches.map(VisorStopCachesRow).sortBy(row ⇒ escapeName(row.cache))
    }

    @impl protected def threadName() = "stop-caches"

    /**
     * @param state Update status.
     * @param cache Cache name.
     */
    private[this] def update(state: Boolean, cache: Option[String]) {
        eventQueue {
            val seq = if (cache.isDefined) rows.filter(row ⇒ row.cache == cache.get) else rows

            seq.foreach(row ⇒ {
                if (state) {
                    row.succeed()

                    succeed()
                }
                else {
                    row.failed()

                    failed()
                }
            })

            notifyTableDataChanged()
        }
    }

    private[this] def stopCachesOld() {
        /**
         * @param cache Cache name.
         */
        def stopFailed(cache: String, e: Throwable = null) {
            VisorLogger.omg(s"Visor failed to stop cache: ${cacheId(cache)}", e)

            update(false, Some(cache))
        }

        for (cache ← caches) {
            pool.spawn ("stopCachesOld") {
                VisorDebug.debugModel()

                try {
                    if (cindy.cacheStop(cache))
                        update(true, Some(cache))
                    else
                        stopFailed(cache)
                }
                catch {
                    case e: Throwable ⇒ stopFailed(cache, e)
                }
            }
        }
    }

    private[this] def stopCachesNew(nid: UUID) {
        def stopFailed(e: Throwable = null) {
            VisorLogger.omg(s"Visor failed to stop caches: $caches", e)

            update(false, None)
        }

        pool.spawn ("stopCaches") {
            try {
                cindy.stopCaches(nid, caches)

                update(true, None)
            }
            catch {
                case e: Throwable ⇒ stopFailed(e)
            }
        }
    }

    @impl def start() {
        val nodes = cindy.compatibleNodes(FAST_STOP_CACHES_SINCE)

        if (nodes.isEmpty)
            stopCachesOld()
        else
            stopCachesNew(nodes.head.id)
    }

    /**
     * {@inheritDoc}
     */
    @impl def getColumnCount() = 2

    /**
     * {@inheritDoc}
     */
    @impl def getRowCount() = rows.size

    /**
     * {@inheritDoc}
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 ⇒ cache.cache
            case 1 ⇒ cache.state
        }
    }

    /**
     * {@inheritDoc}
     */
    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 ⇒ <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 ⇒ <html><b>Stop Operation Status</b>{SORT_TOOLTIP_HTML}</html>
    }

    /**
     * {@inheritDoc}
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 ⇒ VisorNullableNameCellRenderer.cache()
        case 1 ⇒ new VisorAnimatedCellRenderer
    }

    /**
     * {@inheritDoc}
     */
    override def getColumnName(col: Int) = col match {
        case 0 ⇒ "Cache Name"
        case 1 ⇒ "Status"
    }

    /**
     * {@inheritDoc}
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).cache

    /**
     * Columns to sort by.
     */
    override def sortColumns = Seq(0)
}

/**
 * Data model for caches table.
 */
private case class VisorStopCachesRow(cache: String) extends VisorActionTableModelRow
