package org.renvano.visor.gui.tabs.dr

import javax.swing.table._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorCache, VisorDrReceiverCacheMetrics, VisorNode}

import java.util.UUID

import scala.collection.mutable

/**
 * Data Receiver resident node list table model.
 */
class VisorDrReceiverDataNodesTableModel extends VisorFilterableTableModel {
    private[this] var rows = Seq.empty[VisorNode]

    @impl def getColumnCount(): Int = 2

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Data Node ID8"
            case 1 => "Data Node IP"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Receiver Data Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Primary IP Address Of Receiver Data Node</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case _ => new VisorTextCellRenderer
        }
    }

    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val value = rows(row)

        col match {
            case 0 => value.id
            case 1 => value.ipCanonical
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = {
        rows(actualRow).id
    }

    @impl protected def textToFilter(row: Int): String =  {
        ""
    }

    /**
     * Refreshes data node table.
     */
    def refresh() {
        val newRows = VisorGuiModel.cindy.nodesFor(VisorGuiModel.cindy.drReceiverDataNodes).sortBy(_.id)

        if (rows.nonEmpty || newRows.nonEmpty)
            eventQueue({
                preserveSelection(() => {
                    rows = newRows

                    notifyTableDataChanged()
                })
            })
    }
}

/**
 * Data Receiver caches resident on data nodes table model.
 */
class VisorDrReceiveCachesTableModel extends VisorFilterableTableModel {
    /**
     * DTO to merge receiver caches metrics across different data nodes.
     *
     * @param cacheName Cache name.
     * @param metrics Initial metrics snapshot.
     */
    private class VisorDrReceiverHubCacheMetricsRow(val cacheName: String, metrics: VisorDrReceiverCacheMetrics) {
        assert(metrics != null)

        var entriesReceived: Long = 0L

        var conflictNew: Long = 0L

        var conflictOld: Long = 0L

        var conflictMerge: Long = 0L

        update(metrics)

        def update(m: VisorDrReceiverCacheMetrics): VisorDrReceiverHubCacheMetricsRow = {
            assert(m != null)

            entriesReceived += m.entriesReceived

            conflictNew += m.conflictNew

            conflictOld += m.conflictOld

            conflictMerge += m.conflictMerge

            this
        }
    }

    private[this] var rows = Seq.empty[VisorDrReceiverHubCacheMetricsRow]

    @impl def getColumnCount(): Int = 5

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Entries Received"
            case 2 => "Conflicts New"
            case 3 => "Conflicts Old"
            case 4 => "Conflicts Mrg"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Cache Name Configured For Data Replication</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Amount Of Cache Entries Received From Receiver Hubs</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Amount Of Data Replication Conflicts Resolved By Using New Value</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>Amount Of Data Replication Conflicts Resolved By Using Old Value</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => xmlElementToString(<html><b>Amount Of Data Replication Conflicts Resolved By Merging Values</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer
            case 1 => VisorNumberCellRenderer(xmlElementToString(<html><b>Entries Received From Receiver Hubs</b> => %s</html>))
            case 2 => VisorNumberCellRenderer(xmlElementToString(<html><b>Replication Conflicts Resolved By Using New Value</b> => %s</html>))
            case 3 => VisorNumberCellRenderer(xmlElementToString(<html><b>Replication Conflicts Resolved By Using Old Value</b> => %s</html>))
            case 4 => VisorNumberCellRenderer(xmlElementToString(<html><b>Replication Conflicts Resolved By Mering Values</b> => %s</html>))
        }
    }

    @impl def unfilteredRowCount: Int = {
        rows.length
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.cacheName
            case 1 => r.entriesReceived
            case 2 => r.conflictNew
            case 3 => r.conflictOld
            case 4 => r.conflictMerge
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        rows(actualRow).cacheName
    }

    @impl protected def textToFilter(row: Int): String = {
        ""
    }

    /**
     * Refreshes receiver hub caches table.
     *
     * @param dataNodeIds Collection of data node Ids.
     */
    def refresh(dataNodeIds: Iterable[UUID]) {
        assert(dataNodeIds != null)

        val caches = VisorGuiModel.cindy.caches.filterKeys(nid => dataNodeIds.exists(_ == nid))

        val buf = mutable.Map.empty[String, VisorDrReceiverHubCacheMetricsRow]

        // Collect caches metrics from all nodes.
        caches.values.flatten.foreach((cache: VisorCache) => {
            cache.drReceiveMetrics.foreach(metrics => {
                buf.get(cache.name) match {
                    case Some(m) => m.update(metrics)
                    case None => buf += cache.name -> new VisorDrReceiverHubCacheMetricsRow(cache.name, metrics)
                }
            })
        })

        val newRows = buf.values.toSeq.sortBy(_.cacheName)

        if (rows.nonEmpty || newRows.nonEmpty)
            eventQueue({
                preserveSelection(() => {
                    rows = newRows

                    notifyTableDataChanged()
                })
            })
    }
}
