package org.renvano.visor.gui.tabs.sql

import javax.swing.table._

import org.renvano.grid.cache._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.nodes._
import VisorGuiUtils._

import java.util.UUID

/**
 * Caches model.
 */
private[sql] class VisorSqlViewerCachesTableModel extends AbstractTableModel with VisorTableModel
    with VisorNodesSelectionListener {
    /** Actual rows data. */
    private[this] var rows = Seq.empty[VisorSqlViewerCacheRow]

    @impl def getRowCount(): Int = {
        rows.size
    }

    @impl def getColumnCount(): Int = {
        4
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Cache Name"
        case 1 => "Mode"
        case 2 => "Mem Size"
        case 3 => "Size"
    }

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        val r = rows(row)

        col match {
            case 0 => r.name
            case 1 => r.mode
            case 2 => r.memory
            case 3 => r.size
        }
    }

    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html><b>Cache Name</b>" + SORT_TOOLTIP

        case 1 => "<html><b>Cache Mode</b>" + SORT_TOOLTIP

        case 2 =>
            "<html><b>Total Memory Size On Selected Nodes" +
            "\n        <br>See Preferences / Cache Size Sampling For Details</b>" + SORT_TOOLTIP

        case 3 => "<html><b>Total Cache Size On Selected Nodes</b>" + SORT_TOOLTIP

    }

    override def columnWidth(col: Int) = if (col == 0) 200 else 100

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(2)

        case 1 => new VisorTextCellRenderer(2)

        case 2 => new VisorTextCellRenderer(
            fmt = m => memory(m.asInstanceOf[Long]),
            tooltipFmt = m => memory(m.asInstanceOf[Long])
        )

        case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Size</b> => %s</html>))
    }

    /**
     * Updates model for newly selected nodes.
     *
     * @param e Visor nodes selection event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        updateModelAsync(e.nodeIds)
    }

    def dataAt(row: Int): VisorSqlViewerCacheRow = rows(row)

    override def selectionKeyAt(actualRow: Int): String = rows(actualRow).name

    /**
     * Update model with new data collected from nodes.
     *
     * @param nids IDs of nodes to take cache information from.
     */
    def updateModelAsync(nids: Seq[UUID]) {
        spawn {
            if (sortableTable != null) {
                // Caches can run on subset of nodes.
                val caches = VisorGuiModel.cindy.caches.filter(t => nids.isEmpty || nids.contains(t._1))

                // Aggregate caches sizes.
                val sizes = collection.mutable.Map.empty[String, (Long, Long, Boolean)]

                for ((nid, nodeCaches) <- caches) {
                    val cacheCfgs = VisorGuiModel.cindy.nodeConfig(nid) match {
                        case Some(cfg) => cfg.caches
                        case None => Seq.empty[VisorNodeCacheConfig]
                    }

                    nodeCaches.foreach(c => {
                        val indexing = cacheCfgs.find(_.name == c.name) match {
                            case Some(x) => x.queryIndexEnabled
                            case None => false
                        }

                        val (ms, sz, _) = sizes.get(c.name).getOrElse((0L, 0L, indexing))

                        sizes.put(c.name, (c.memorySize + ms, c.primarySize + sz, indexing))
                    })
                }

                val newRows = caches.flatMap(_._2).toSet.
                    filter(c => nids.forall(nid => caches(nid).exists(_.name == c.name))).map(c => {
                        val (m, s, i) = sizes.get(c.name).get

                        VisorSqlViewerCacheRow(c.name, c.mode, m, s, i)
                }).filter(_.indexing).toSeq.sortBy(_.name)

                if (rows.nonEmpty || newRows.nonEmpty)
                    VisorGuiUtils.eventQueue {
                        preserveSelection {
                            rows = newRows

                            notifyTableDataChanged()
                        }
                    }
            }
        }
    }
}

case class VisorSqlViewerCacheRow(
    name: String,
    mode: GridCacheMode,
    memory: Long,
    size: Long,
    indexing: Boolean
)
