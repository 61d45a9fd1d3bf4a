package org.renvano.visor.gui.tabs.data.clear

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorCache
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.utils.VisorRunnable
import java.awt.Window
import java.util.{Comparator, UUID}
import javax.swing.SwingConstants
import javax.swing.table.{TableCellRenderer, AbstractTableModel}
import scala.xml.Text
import org.renvano.grid.util.scala.impl

/**
 * Visor clear caching table model.
 */
private[clear] class VisorClearCachesTableModel(data: Seq[(UUID, VisorCache)], win: Window)
    extends AbstractTableModel with VisorActionTableModel {
    assert(data != null)
    assert(data.nonEmpty)

    private[this] val nodes = VisorGuiModel.cindy.nodesById.filterKeys(data.map(_._1).contains(_))

    /** Rows stored in this table. */
    private[this] val rows: Seq[VisorClearCachesRow] = data.map(nc => {
        val nid = nc._1

        val cache = nc._2

        VisorClearCachesRow(cache.name, nid, nodes(nid).ipCanonical, cache.size)
    }).sortBy(r => (r.name, r.nid.toString))

    @impl protected def threadName(): String = "clear-caches"

    /** Clears caches on every node and updates the node's rows once the result arrives. */
    @impl def start() {
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            nodes.keys.foreach(nid =>
                VisorGuiModel.cindy.clearCachesAsync(nid, data.filter(_._1 == nid).map(_._2.name)).listen(
                    res => eventQueue {
                        rows.filter(_.nid == nid).foreach(r => {
                            r.finish(true)

                            succeed()

                            res.get(r.name) match {
                                case None =>
                                    r.finalSize = -1
                                case Some((initS, finalS)) =>
                                    r.initSize = initS
                                    r.finalSize = finalS
                            }
                        })

                        notifyTableDataChanged()
                    },
                    e => {
                        VisorLogger.omg("Visor failed to clear caches on node: " + VisorLogFormatter.nodeId(nid), e, nid)

                        eventQueue {
                            rows.filter(_.nid == nid).foreach(r => if (r.finish(false)) failed())

                            notifyTableDataChanged()
                        }
                    }
                )
            )
        }))
    }

    @impl def getColumnCount(): Int = 6
    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.nid
            case 2 => cache.ip
            case 3 => cache.initSize
            case 4 => cache.finalSize
            case 5 => cache.status
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(
                <html>
                    <b>Cache Name</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 1 => xmlElementToString(
                <html>
                    <b>Node ID8</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 2 => xmlElementToString(
                <html>
                    <b>Primary IP Address Of Node</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
            case 3 => xmlElementToString(
                <html>
                    <b>Initial Size</b><br/>
                    {DFLT_KEYS_TOOLTIP}
                    {SORT_TOOLTIP_HTML}
                    {Text(" ")}
                </html>)
            case 4 => xmlElementToString(
                <html>
                    <b>Final Size</b><br/>
                    {DFLT_KEYS_TOOLTIP}
                    {SORT_TOOLTIP_HTML}
                    {Text(" ")}
                </html>)
            case 5 => xmlElementToString(
                <html>
                    <b>Clear Operation Status</b>
                    {SORT_TOOLTIP_HTML}
                </html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)
        case 1 => new VisorNodeId8CellRenderer()
        case 2 => new VisorTextCellRenderer()
        case 3 => new VisorTextCellRenderer()
        case 4 => new VisorTextCellRenderer(
            isValid = (d: Any) => {
                val i = d.asInstanceOf[Int]

                d != null && i >= 0
            }
        )
        case 5 => new VisorAnimatedCellRenderer();
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 1 => VisorNodeId8CellRenderer.NODE_ID8_COMP
        case _ => None
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Initial Size"
            case 4 => "Final Size"
            case 5 => "Status"
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 160
            case 3 => 100
            case 4 => 100
            case 5 => 60
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.name + row.nid
    }

    override def sortColumns: Seq[Int] = Seq(0, 1)
}

/**
 * Internal table row descriptor.
 */
private case class VisorClearCachesRow(name: String, nid: UUID, ip: String, size: Int) {
    @volatile var initSize: Int = size
    @volatile var finalSize: Int = -1
    @volatile var status: VisorAnimationState.Value = PENDING

    def done(): Boolean = status != PENDING

    /** Sets the final status once; returns `false` if the row was already finished. */
    def finish(success: Boolean): Boolean = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }
}
