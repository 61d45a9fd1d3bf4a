/*
 * Backs a Swing table that runs garbage collection on a fixed set of nodes and shows, per node,
 * its ID8, IP, free heap before and after in megabytes, and a status. The constructor builds one
 * VisorGcRow per node id from cached node metrics and marks unknown nodes failed at once. start()
 * then submits one background task that asks the model to run GC on the still-pending rows and
 * settles each row from the returned pair. Rows are shared between the pool thread and the event
 * dispatch thread, so their fields are volatile and finish() lets only the first outcome stick.
 * Names, tooltips, renderers, comparators and widths all use the same five column indices.
 */
package org.renvano.visor.gui.dialogs.gc

import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.grid.GridInterruptedException
import org.renvano.grid.util.scala.impl
import java.util.UUID
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui._
import java.util
import javax.swing.table.{TableCellRenderer, AbstractTableModel}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorAnimatedCellRenderer, VisorNodeId8CellRenderer}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.utils.VisorRunnable._

private case class VisorGcRow(id: UUID, ip: String) {
    @volatile var heapBefore: Long = 0L
    @volatile var heapAfter: Long = 0L
    @volatile var status: Value = PENDING

    def done(): Boolean = status != PENDING

    /**
     * Returns true only on the first move out of PENDING, so callers count and log each row once
     * even if a success and a failure race.
     */
    def finish(success: Boolean): Boolean = {
        if (status != PENDING) false else {
            status = if (success) SUCCESS else FAILED

            true
        }
    }

    def value(col: Int): Any =
        col match {
            case 0 => id
            case 1 => ip
            // Zero means no reading and shows "n/a". Otherwise bytes are shown as rounded
            // megabytes, so 536870912 becomes 512.
            case 2 => if (heapBefore == 0) "n/a" else math.round(heapBefore * 1.0f / (1024 * 1024))
            case 3 =>
                if (heapAfter == 0)
                    "n/a"
                else {
                    val roundHa = math.round(heapAfter * 1.0f / (1024 * 1024))
                    val ha = roundHa.toString()

                    if (heapBefore == 0)
                        ha
                    else {
                        val roundHb = math.round(heapBefore * 1.0f / (1024 * 1024))

                        val sign =
                            if (roundHa > roundHb)
                                "+"
                            else if (roundHa == roundHb)
                                ""
                            else
                                "-"

                        // Percent change between the rounded megabyte values, for example before
                        // 512 and after 640 gives round(125 - 100) = 25 and the cell value "640
                        // {+25%:sb}".
                        val deltaPercent = math.round(roundHa * 100f / roundHb - 100)

                        ha + " {" + sign + math.abs(deltaPercent) + "%:sb}"
                    }
                }
            case 4 => status
        }
}

/**
  * GC table model.
  *
  * @param nids Node ids.
  */
class VisorGcTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    // The caller must pass a non-null, non-empty list of node ids.
    assert(nids != null)
    assert(!nids.isEmpty)

    private[this] val cindy = VisorGuiModel.cindy

    /** Rows data. */
    private[this] val rows = new Array[VisorGcRow](nids.size)

    val nodes = cindy.nodesById

    var idx = 0

    // Prepare cached data to speed up table rendering.
    nids.foreach(nid => {
        nodes.get(nid) match {
            case Some(n) =>
                val row = new VisorGcRow(nid, n.ipCanonical)

                val m = n.metrics

                // A first estimate from cached metrics, shown until a successful GC result
                // overwrites it.
                row.heapBefore = m.heapMemoryMaximum - m.heapMemoryUsed

                rows(idx) = row
            case None =>
                val row = new VisorGcRow(nid, null)

                // An unknown node fails here, so done() keeps it out of the later runGc call.
                row.finish(success = false)

                rows(idx) = row

                VisorLogger.wtf("GC failed: " + VisorLogFormatter.nodeId(nid), nid)

                failCnt.getAndIncrement()
        }

        idx += 1
    })

    @impl def start() {
        pool.submit(() => {
            try {
                // Execute.
                val res = cindy.runGc(rows.filter(!_.done).map(_.id))

                rows.foreach(row => {
                    val nodeId = VisorLogFormatter.nodeId(row.id)

                    res.get(row.id) match {
                        case Some(heap) =>
                            val before = heap._1
                            val after = heap._2

                            // Finishing and updating the row run on the event queue, so the table
                            // never shows a row marked successful with stale heap values.
                            VisorGuiUtils.eventQueue {
                                if (row.finish(success = true)) {
                                    row.heapBefore = before
                                    row.heapAfter = after

                                    okCnt.getAndIncrement()

                                    notifyTableDataChanged()

                                    VisorLogger.fyi("Visor GCed node: %s. Free Heap Before: %s. Free Heap After: %s".
                                        format(nodeId, VisorFormat.memory(before), VisorFormat.memory(after)), row.id)
                                }
                            }
                        // A row missing from the result, including one that already failed in the
                        // constructor, is counted only if finish() still reports a change.
                        case None =>
                            if (row.finish(success = false)) {
                                failCnt.getAndIncrement()

                                VisorGuiUtils.eventQueue {
                                    notifyTableDataChanged()
                                }

                                VisorLogger.wtf("GC failed: " + nodeId, row.id)
                            }
                    }
                })
            }
            catch {
                // On interruption the pool is shut down and the thread's interrupt flag is
                // restored. Rows still pending stay pending.
                case e: GridInterruptedException =>

                    if (!pool.isShutdown)
                        pool.shutdownNow

                    Thread.currentThread().interrupt()

                case e: InterruptedException =>

                    if (!pool.isShutdown)
                        pool.shutdownNow

                    Thread.currentThread().interrupt()

                // Any other error sends every row through finish(false) on the event queue, then
                // refreshes the whole table.
                case e: Exception =>
                    VisorGuiUtils.eventQueue {
                        rows.foreach(row => {
                            if (row.finish(success = false))
                                failCnt.getAndIncrement()
                        })

                        fireTableDataChanged()
                    }

                    VisorLogger.omg("GC failed.", e)
            }
        })
    }

    @impl def getColumnCount(): Int = 5

    @impl def getRowCount(): Int = rows.size

    /**
     * Longs from VisorGcRow.value come back boxed, which lets Swing accept them as AnyRef.
     */
    @impl def getValueAt(rowIdx: Int, colIdx: Int): AnyRef = rows(rowIdx).value(colIdx).asInstanceOf[AnyRef]

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Free Heap Before (in MB)</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Free Heap After (in MB)</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Status</b>" + SORT_TOOLTIP
        }

    /**
      * @param col Column index.
      * @return Associated cell renderer.
      */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTextCellRenderer
            // Cuts the value at the space before '{', so "640 {+25%:sb}" is drawn as "640". Values
            // without a brace are drawn unchanged.
            case 3 => new VisorTextCellRenderer(formatter = d => {
                val s = d.toString

                val indexOf = s.indexOf('{')

                if (indexOf == -1)
                    s
                else
                    s.substring(0, indexOf - 1)
            })
            case 4 => new VisorAnimatedCellRenderer
        }

    /**
     * Only the ID8 column gets its own comparator. Every other column returns None.
     */
    override def columnComparator(col: Int): Option[util.Comparator[_]] = {
        if (col == 0) {
            return VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
        }

        None
    }

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Free Heap Before (MB)"
            case 3 => "Free Heap After (MB)"
            case 4 => "Status"
        }

    /**
      * @param col Column index.
      * @return Column with in pixels or negative number to specify column with in percent.
      */
    override def columnWidth(col: Int): Int =
        col match {
            case 0 => 100
            // A negative value sets the width in percent, so the IP column takes 150 as a percent
            // width.
            case 1 => -150
            case 2 => 150
            case 3 => 150
            case 4 => 80
        }
}
