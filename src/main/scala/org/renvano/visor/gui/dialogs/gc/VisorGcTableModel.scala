package org.renvano.visor.gui.dialogs.gc

import org.renvano.grid.GridInterruptedException
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat
import VisorAnimationState._
import org.renvano.visor.utils.VisorRunnable
import scala.collection.Seq

/**
 * GC table model.
 */
class VisorGcTableModel(nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    import VisorGcTableModel._

    assert(nids != null)
    assert(nids.nonEmpty)

    /** Nodes by ID lookup helper. */
    val nodes = VisorGuiModel.cindy.nodesById

    /** Row objects are cached after creation. */
    private[this] val rows = nids.sortBy(_.toString).map(nid =>
        nodes.get(nid) match {
            case Some(n) => VisorGcRow(nid, n.ipCanonical)

            case None =>
                val row = VisorGcRow(nid, null)

                row.finish(success = false)

                VisorLogger.wtf("GC failed: " + VisorLogFormatter.nodeId(nid), nid)

                failCnt.getAndIncrement()

                row
        }
    )

    @impl protected def threadName(): String = "gc"

    @impl def start() {
        def run() {
            try {
                val res = VisorGuiModel.cindy.runGc(rows.filter(!_.done).map(_.id))

                rows.foreach(row => {
                    val nodeId = VisorLogFormatter.nodeId(row.id)

                    res.get(row.id) match {
                        case Some((before, after)) =>
                            eventQueue {
                                if (row.finish(success = true)) {
                                    row.heapBefore = before
                                    row.heapAfter = after

                                    okCnt.getAndIncrement()

                                    notifyTableDataChanged()

                                    VisorLogger.fyi(
                                        "Visor GCed node: %s. Free Heap Before: %s. Free Heap After: %s"
                                            .format(
                                                nodeId,
                                                VisorFormat.memory(before),
                                                VisorFormat.memory(after)),
                                        row.id
                                    )
                                }
                            }

                        case None =>
                            if (row.finish(success = false)) {
                                failCnt.getAndIncrement()

                                eventQueue {
                                    notifyTableDataChanged()
                                }

                                VisorLogger.wtf("GC failed: " + nodeId, row.id)
                            }
                    }
                })
            }
            catch {
                case _: GridInterruptedException |
                     _: InterruptedException =>
                    if (!pool.isShutdown)
                        pool.shutdownNow()

                    Thread.currentThread().interrupt()

                case e: Exception =>
                    eventQueue {
                        rows.foreach(row => {
                            if (row.finish(success = false))
                                failCnt.getAndIncrement()
                        })

                        notifyTableDataChanged()
                    }

                    VisorLogger.omg("GC failed.", e)
            }
        }

        pool.submit(VisorRunnable.toVisorRunnable(run))
    }

    @impl def getColumnCount(): Int = 5
    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(rowIdx: Int, col: Int): Any = {
        val row = rows(rowIdx)

        col match {
            case 0 => row.id
            case 1 => row.ip
            case 2 => if (row.heapBefore == 0) "n/a" else math.round(row.heapBefore * 1f / (1024 * 1024))
            case 3 => row
            case 4 => row.status
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Free Heap Before (in MB)</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>Free Heap After (in MB)</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => xmlElementToString(<html><b>Status</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    /**
     * @param col Column index of cell being rendered.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTextCellRenderer
            case 3 => new VisorTextCellRenderer(valueMk = {
                case r: VisorGcRow => r.heapAfterWithDelta(true)
                case _ => "n/a"
            }, tipMk = {
                case r: VisorGcRow => r.heapAfterWithDelta(false)
                case _ => "n/a"
            }, isTipExternal = true)
            case 4 => new VisorAnimatedCellRenderer
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case 3 => HEAP_AFTER_COMP
            case _ => None
        }
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Free Heap Before (MB)"
            case 3 => "Free Heap After (MB)"
            case 4 => "Status"
        }
    }

    override def columnWidth(col: Int) = {
        col match {
            case 0 => 100 // Node ID8.
            case 1 => -150 // IP.
            case 2 => 150 // Free heap before GC.
            case 3 => 150 // Free heap after GC.
            case 4 => 80 // Action status.
        }
    }

    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).id
}

/**
 * Companion object.
 */
object VisorGcTableModel extends Serializable {
    /**
      * Comparator for free heap after GC.
      */
    final val HEAP_AFTER_COMP = Some(new Comparator[VisorGcRow] {
        @impl def compare(a: VisorGcRow, b: VisorGcRow): Int = {
            if (a == null && b == null)
                0
            else if (a == null)
                -1
            else if (b == null)
                1
            else
                long2Long(a.heapAfter).compareTo(long2Long(b.heapAfter))
        }
    })
}

/**
 * Row in GC table.
 */
case class VisorGcRow(
    id: UUID,
    ip: String
) {
    @volatile var heapBefore = 0L
    @volatile var heapAfter = 0L
    @volatile var status = PENDING

    def done(): Boolean = status != PENDING

    def finish(success: Boolean) =
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false

    def heapAfterWithDelta(styled: Boolean): String = {
        if (heapAfter == 0)
            "n/a"
        else {
            val roundHa = math.round(heapAfter.toDouble / (1024 * 1024))

            if (heapBefore == 0)
                roundHa.toString
            else {
                val roundHb = math.round(heapBefore.toDouble / (1024 * 1024))
                val sign = if (roundHa > roundHb) "+" else ""
                val deltaPercent = math.round((roundHa * 100.0 / roundHb) - 100)

                if (styled)
                    VisorFormat.number(roundHa) + " {" + sign + deltaPercent +"%:sb}"
                else
                    xmlElementToString(<html>
                        <b>Free Heap After (MB)</b> {"\u27af"}
                            {VisorFormat.number(roundHa)}<font size="-2">{sign}{deltaPercent}%</font>
                    </html>)
            }
        }
    }
}
