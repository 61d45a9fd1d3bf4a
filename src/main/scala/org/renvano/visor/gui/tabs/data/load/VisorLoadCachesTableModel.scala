package org.renvano.visor.gui.tabs.data.load

import java.util.{Comparator, UUID}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer._
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorRunnable._
import javax.swing.SwingConstants
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import scala.collection.mutable.ArrayBuffer
import scala.xml.Text

/**
 * Visor caches load table model.
 *
 * @param nids Set of node IDs to load caches on.
 * @param names Set of caches names to load.
 * @param ttl TTL for the cache.
 * @param values Cache load 'Closure' arguments.
 */
private[load] class VisorLoadCachesTableModel(
    val nids: Seq[UUID],
    names: Seq[String],
    ttl: Long,
    values: Array[Any]
    ) extends AbstractTableModel with VisorActionTableModel {
    /** */
    assert(nids != null && !nids.isEmpty)

    /** */
    assert(names != null && names.nonEmpty)

    /** */
    private[this] val nodes = VisorGuiModel.cindy.nodesById

    /** */
    private[this] var rows: ArrayBuffer[VisorLoadCachesRow] = {
        val res = ArrayBuffer.empty[VisorLoadCachesRow]

        VisorGuiModel.cindy.caches foreach (e =>
            e._2.foreach(c => {
                if (names.contains(c.name) && nids.contains(e._1)) {
                    val n = nodes.get(e._1).get

                    val row = VisorLoadCachesRow(c.name, e._1, n.ipCanonical, c.size)

                    res += row
                }
            }))

        res.sortBy(r => (r.nid.toString, r.name))
    }

    /**
     * Logs the failure and marks all rows of the given node as failed.
     *
     * @param nid Node ID
     * @param e Failure cause.
     */
    private[this] def failed(nid: UUID, e: Exception) {
        VisorLogger.omg("Visor failed to load caches on node: " +
            VisorLogFormatter.nodeId(nid), e, nid)

        VisorGuiUtils.eventQueue {
            rows.filter(_.nid == nid).foreach(r => {
                r.finish(success = false)

                failCnt.getAndIncrement()
            })

            notifyTableDataChanged()
        }
    }

    @impl protected def threadName() = "load-caches"

    /**
     * Starts cache loading.
     */
    @impl def start() {
        pool.submit(toVisorRunnable(() => {
            nids foreach (nid => {
                pool.submit(toVisorRunnable(() => {
                    val caches = rows.filter(_.nid == nid).map(_.name)

                    if (caches.nonEmpty)
                        VisorGuiModel.cindy.loadCachesAsync(nid, caches, ttl, values.map(_.asInstanceOf[AnyRef])).listen(
                            (res: Map[String, Int]) => {
                                VisorGuiUtils.eventQueue {
                                    rows.filter(r => r.nid == nid && caches.contains(r.name)).foreach(r => {
                                        if (r.finish(success = true))
                                            okCnt.getAndIncrement()

                                        res.get(r.name) match {
                                            case Some(num) => r.finalNum = num
                                            case None => r.finalNum = -1
                                        }
                                    })

                                    notifyTableDataChanged()
                                }
                            },
                            (ex: Exception) => failed(nid, ex))
                }))
            })
        }))
    }

    @impl def getColumnCount = 6

    @impl def getRowCount = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.nid
            case 2 => cache.ip
            case 3 => cache.initNum
            case 4 => cache.finalNum
            case 5 => cache.status
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 =>
                <html>
                    <b>Cache Name</b>{SORT_TOOLTIP_HTML}
                </html>
            case 1 =>
                <html>
                    <b>Node ID8</b>{SORT_TOOLTIP_HTML}
                </html>
            case 2 =>
                <html>
                    <b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}
                </html>
            case 3 =>
                <html>
                    <b>Number Of Keys Before Loading</b><br/>
                    {DFLT_KEYS_TOOLTIP}
                    {SORT_TOOLTIP_HTML}{new Text(" ")}
                </html>
            case 4 =>
                <html>
                    <b>Number Of Keys After Loading</b><br/>
                    {DFLT_KEYS_TOOLTIP}
                    {SORT_TOOLTIP_HTML}{new Text(" ")}
                </html>
            case 5 =>
                <html>
                    <b>Loading Operation Status</b>{SORT_TOOLTIP_HTML}
                </html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(SwingConstants.LEFT) // Cache name.
            case 1 => new VisorNodeId8CellRenderer() // Cache node ID8(Primary Node).
            case 2 => new VisorTextCellRenderer() // Cache node IP.
            case 3 => new VisorTextCellRenderer() // Num keys before loading.
            case 4 => new VisorTextCellRenderer( // Num keys after loading.
                isValid = (v: Any) => v != null && (!v.isInstanceOf[Int] || v.asInstanceOf[Int] >= 0)) // Validation closure to check <0 state.
            case 5 => new VisorAnimatedCellRenderer() // Loading operation status.
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 1 => NODE_ID8_COMP
            case _ => None
        }

    /**
     * Returns column name.
     *
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) =
        col match {
            case 0 => "Cache Name"
            case 1 => "Node ID8"
            case 2 => "Node IP"
            case 3 => "Keys Before"
            case 4 => "Keys After"
            case 5 => "Status"
        }

    /**
     * Returns column preferred width.
     *
     * @param col Column index.
     * @return Column preferred width.
     */
    override def columnWidth(col: Int) =
        col match {
            case 0 => -120
            case 1 => 100
            case 2 => 160
            case 3 => 100
            case 4 => 100
            case 5 => 60
        }

    /**
     * Gets selection key for item at specified row.
     *
     * @param actualRow Row in a table model. Note that this row can differs from view row
     *                  because of sorting, etc.
     * @return Unique item key.
     */
    @impl def selectionKeyAt(actualRow: Int) = {
        val row = rows(actualRow)

        row.name + row.nid
    }

    /**
     * @return Sort columns sequence.
     */
    override def sortColumns = Seq(0, 1)
}

/**
 * Data transfer object for cache load table.
 *
 * @param name Cache name.
 * @param nid Node Id.
 * @param ip Node IP.
 * @param keys Initial number of keys in cache.
 */
private case class VisorLoadCachesRow(
    name: String,
    nid: UUID,
    ip: String,
    keys: Int) {
    /** Initial number of keys in cache. */
    val initNum = keys

    /** Final number of keys in cache. */
    @volatile var finalNum = -1

    /** Status. */
    @volatile var status = PENDING

    /**
     * Complete or cancel task.
     *
     * @param success Success or failure flag.
     * @return `True` if task was active.
     */
    def finish(success: Boolean) = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }

    /** Done status. */
    def done() = status != PENDING
}
