package org.renvano.visor.gui.tabs.sql

import org.renvano.grid.cache.GridCacheMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.common.renderers.{VisorTextCellRenderer, VisorNumberCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeCacheConfig
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import java.util.{Comparator, UUID}
import javax.swing.SwingConstants
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import VisorGuiUtils._

import scala.collection.mutable

/**
 * Caches table model for SQL viewer.
 */
private[sql] class VisorSqlViewerCachesTableModel extends AbstractTableModel with VisorTableModel
    with VisorRelatedPanelListener[UUID] {
    /** Rows data. */
    private[this] var rows = Seq.empty[VisorSqlViewerCacheRow]

    @impl def getRowCount(): Int = rows.size

    @impl def getColumnCount(): Int = 4

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Mode"
            case 2 => """Mem Size"""
            case 3 => """Size"""
        }
    }

    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.name
            case 1 => r.mode
            case 2 => r.memory
            case 3 => r.size
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>

            case 1 => <html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>

            case 2 => MEM_SIZE_TOOLTIP

            case 3 => TOTAL_SIZE_TOOLTIP
        }
    }

    /**
     * @param col Column index in the model.
     * @return Column width.
     */
    override def columnWidth(col: Int) = if (col == 0) 200 else 100

    /**
     * Get cell renderer for specified column.
     *
     * @param col Visual index of the column.
     * @return Column renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)

            case 1 => new VisorTextCellRenderer(SwingConstants.LEFT)

            case 2 =>
                // Memory size is formatted both for the cell value and its tooltip.
                new VisorTextCellRenderer(
                    valueMk = d => VisorFormat.memory(d.asInstanceOf[Long]),
                    tipMk = d => VisorFormat.memory(d.asInstanceOf[Long]))

            case 3 => VisorNumberCellRenderer(<html><b>Size</b> => %s</html>)
        }
    }

    /**
     * Acts on selection changed in related nodes panel.
     *
     * @param related Selected key in related panel.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        updateModelAsync(related)
    }

    /**
     * @param row Row in model.
     * @return Visor cache type descriptor at specified row.
     */
    def dataAt(row: Int): VisorSqlViewerCacheRow = rows(actualRowAt(row))

    /**
     * @param actualRow Actual row index in model.
     * @return Selection key.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name

    /**
     * Updates table model in AWT event queue.
     *
     * @param nids Nodes whose common caches to show.
     * @param onUpdated Called in AWT event queue once the update is done.
     */
    def updateModelAsync(nids: Seq[UUID], onUpdated: () => Unit = () => ()) {
        spawn {
            if (sortableTable != null) {
                val caches = VisorGuiModel.cindy.caches.filter(t => nids.isEmpty || nids.contains(t._1))

                val sizes = mutable.Map.empty[String, (Long, Long, Boolean)]

                caches foreach {
                    case (nid, nodeCaches) =>
                        // Get caches configurations on this node.
                        val cacheCfgs = VisorGuiModel.cindy.nodeConfig(nid) match {
                            case Some(cfg) => cfg.caches
                            case None => Seq.empty[VisorNodeCacheConfig]
                        }

                        nodeCaches.foreach(c => {
                            val indexing = cacheCfgs.find(_.name == c.name) match {
                                case Some(cfg) => cfg.queryIndexEnabled
                                case None => false
                            }

                            val (ms, sz, _) = sizes.getOrElse(c.name, (0L, 0L, indexing))

                            sizes.put(c.name, (c.memorySize + ms, c.primarySize + sz, indexing))
                        })
                }

                val newRows = caches.flatMap(_._2).toSet.
                    filter(c => nids.forall(nid => caches.get(nid) match {
                        case Some(cc) => cc.exists(_.name == c.name)
                        case None => false
                    })).
                    map(c => {
                        val (m, s, i) = sizes.get(c.name).get

                        VisorSqlViewerCacheRow(c.name, c.mode, m, s, i)
                    }
                ).toSeq.sortBy(_.name.toLowerCase)

                eventQueue {
                    if (rows.nonEmpty || newRows.nonEmpty)
                        preserveSelection {
                            rows = newRows

                            notifyTableDataChanged()
                        }

                    onUpdated()
                }
            }
        }
    }

    /**
     * @param col Visible column index.
     * @return Comparator or `None` if comparator should not be set.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => VisorTextCellRenderer.IGNORE_CASE_STR_COMP

        case _ => None
    }
}

/**
 * Descriptor for cache.
 */
case class VisorSqlViewerCacheRow(
    name: String,
    mode: GridCacheMode,
    memory: Long,
    size: Long,
    indexing: Boolean)
