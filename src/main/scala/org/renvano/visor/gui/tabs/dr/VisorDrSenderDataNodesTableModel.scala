package org.renvano.visor.gui.tabs.dr

import org.renvano.grid.dr.cache.sender.GridDrPauseReason._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorNodeId8CellRenderer, VisorIconCellRenderer, VisorNumberCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.model.data.{VisorDrSenderCacheMetrics, VisorNode}
import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * 'Sender data nodes' table model.
 */
class VisorDrSenderDataNodesTableModel extends VisorFilterableTableModel {
    /** Current table rows. */
    private[this] var rows = Seq.empty[VisorNode]

    @impl def getColumnCount(): Int = 2

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Data Node ID8"
            case 1 => "Data Node IP"
        }
    }

    /**
     * @param col Column index in data model.
     * @return Column tooltip.
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html>
              <b>Sender Data Node ID8</b>{SORT_TOOLTIP_HTML}
            </html>
        case 1 => <html>
              <b>Primary IP Address Of Sender Data Node</b>{SORT_TOOLTIP_HTML}
            </html>
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer()
        }
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.id
            case 1 => r.ipCanonical
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = {
        rows(actualRow).id
    }

    @impl protected def textToFilter(row: Int) = ""

    /**
     * Refresh sender data node table model data.
     */
    def refresh() {
        val newRows = VisorGuiModel.cindy.nodesFor(VisorGuiModel.cindy.drSenderDataNodes).sortBy(_.id)

        if (rows.nonEmpty || newRows.nonEmpty)
            eventQueue {
                preserveSelection(() => {
                    rows = newRows

                    notifyTableDataChanged()
                })
            }
    }
}

/**
 * 'Send caches' table model.
 */
class VisorDrSendCachesTableModel extends VisorFilterableTableModel {
    private class VisorDrSenderHubCacheMetricsRow (
        val cacheName: String,
        metrics: VisorDrSenderCacheMetrics
    ) {
        assert(metrics != null)

        var batchesSent = 0L
        var batchesAcked = 0L
        var batchesFailed = 0L
        var entriesSent = 0L
        var entriesAcked = 0L
        var entriesFiltered = 0L
        var backupQueueSize = 0L

        val status = metrics.status
        val stateTransfers = metrics.stateTransfers

        update(metrics)

        def update(m: VisorDrSenderCacheMetrics) {
            assert(m != null)

            batchesSent += m.batchesSent
            batchesAcked += m.batchesAcked
            batchesFailed += m.batchesFailed
            entriesSent += m.entriesSent
            entriesAcked += m.entriesAcked
            entriesFiltered += m.entriesFiltered
            backupQueueSize += m.backupQueueSize
        }
    }

    /**
     * Current table rows.
     */
    private[this] var rows = Seq.empty[VisorDrSenderHubCacheMetricsRow]

    /**
     * @return Columns count.
     */
    @impl def getColumnCount(): Int = 9

    /**
     * @param col Column index in model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Cache Name"
            case 1 => "Batches Sent"
            case 2 => "Batches Acked"
            case 3 => "Batches Failed "
            case 4 => "Entries Sent"
            case 5 => "Entries Acked"
            case 6 => "Entries Filtered"
            case 7 => "Queue"
            case 8 => "State"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => <html>
                  <b>Cache Name Configured For Data Replication</b>{SORT_TOOLTIP_HTML}
                </html>
            case 1 => <html>
                  <b>Amount Of Batches Sent For Data Replication</b>{SORT_TOOLTIP_HTML}
                </html>
            case 2 => <html>
                  <b>Amount Of Sent Batches With Received Acknowledgement From Sender Hubs</b>{SORT_TOOLTIP_HTML}
                </html>
            case 3 => <html>
                  <b>Amount Of Batches Which Failed During Data Replication</b>{SORT_TOOLTIP_HTML}
                </html>
            case 4 => <html>
                  <b>Amount Of Entries Sent For Data Replication</b>{SORT_TOOLTIP_HTML}
                </html>
            case 5 => <html>
                  <b>Amount Of Sent Entries With Received Acknowledgement From Sender Hubs</b>{SORT_TOOLTIP_HTML}
                </html>
            case 6 => <html>
                <b>Amount Of Filtered Cache Entries Not Used For Data Replication</b>{SORT_TOOLTIP_HTML}
              </html>
            case 7 => <html>
                  <b>Amount Of Entries In Backup Queue</b>{SORT_TOOLTIP_HTML}
                </html>
            case 8 => <html>
                  <b>Replication State</b>{SORT_TOOLTIP_HTML}
                </html>
        }
    }

    /**
     * Picks the state icon for given table value: full state transfer, paused or working.
     * @param data Table value.
     */
    private[this] def iconMk(data: Any) = {
        val row = data.asInstanceOf[VisorDrSenderHubCacheMetricsRow]

        if (row.stateTransfers.nonEmpty)
            VisorDrSendCachesTableModel.FULL_STATE_TRANSFER_ICON
        else if (row.status.paused())
            VisorDrSendCachesTableModel.PAUSED_ICON
        else
            VisorDrSendCachesTableModel.WORKING_ICON
    }

    /**
      * Describes the replication state of given table value, including the pause reason.
      * @param data Table value.
      */
    private[this] def tipMk(data: Any) = {
        val row = data.asInstanceOf[VisorDrSenderHubCacheMetricsRow]

        if (row.stateTransfers.nonEmpty)
            "Full State Transfer In Progress"
        else {
            val reason = row.status.reason()

            if (reason == null)
                "In Progress"
            else {
                reason match {
                    case USER_REQUEST => "Paused By User Request"
                    case BATCH_FAILED => "Paused By All Sender Hubs Failed To Process Batch"
                    case NO_SND_HUBS => "Paused By No Sender Hubs Available"
                }
            }
        }
    }

    /**
     * @param col Column index in model.
     * @return Renderer for values in column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer
            case 1 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Batches Sent For Data Replication</b> => %s</html>))
            case 2 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Batches With Received Acknowledgement From Sender Hub</b> => %s</html>))
            case 3 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Batches Which Failed During Data Replication</b> => %s</html>))
            case 4 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries Sent For Data Replication</b> => %s</html>))
            case 5 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries With Received Acknowledgement From Sender Hub</b> => %s</html>))
            case 6 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries Not Used For Data Replication</b> => %s</html>))
            case 7 => VisorNumberCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Entries In Backup Queue</b> => %s</html>))
            case 8 => new VisorIconCellRenderer(VisorGuiUtils.xmlElementToString(<html><b>Replication State</b> => %s</html>),
                    iconMk, tipMk, tipMk)
        }
    }

    /**
     * @return Total number of rows.
     */
    @impl def unfilteredRowCount: Int = rows.length

    /**
     * @param row Row index in model.
     * @param col Column index in model.
     * @return Value to display at (row, col).
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.cacheName
            case 1 => r.batchesSent
            case 2 => r.batchesAcked
            case 3 => r.batchesFailed
            case 4 => r.entriesSent
            case 5 => r.entriesAcked
            case 6 => r.entriesFiltered
            case 7 => r.backupQueueSize
            case 8 => r
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        rows(actualRow).cacheName
    }

    @impl protected def textToFilter(row: Int) = ""

    def cacheAt(row: Int): String = {
        val r = rows(actualRowAt(row))

        r.cacheName
    }

    /**
     * Refresh sender hub cache table model.
     */
    def refresh(dataNodeIds: Iterable[UUID]) {
        assert(dataNodeIds != null)

        val caches = VisorGuiModel.cindy.caches.filterKeys((nid) => dataNodeIds.exists(_ == nid))

        val buf = collection.mutable.Map.empty[String, VisorDrSenderHubCacheMetricsRow]

        caches.values.flatten.foreach(cache => {
            cache.drSendMetrics.foreach(metrics => {
                buf.get(cache.name) match {
                    case Some(row) => row.update(metrics)
                    case None =>  buf += cache.name -> new VisorDrSenderHubCacheMetricsRow(cache.name, metrics)
                }
            })
        })

        val newRows = buf.values.toSeq.sortBy(_.cacheName)

        if (rows.nonEmpty || newRows.nonEmpty)
            eventQueue {
                preserveSelection(() => {
                    rows = newRows

                    notifyTableDataChanged()
                })
            }
    }
}

object VisorDrSendCachesTableModel extends Serializable {
    /** Working replication state icon. */
    final private val WORKING_ICON = VisorImages.icon16("check")

    /** Paused replication state icon. */
    final private val PAUSED_ICON = VisorImages.icon16("sign_forbidden")

    /** Full state transfer icon. */
    final private val FULL_STATE_TRANSFER_ICON = VisorImages.icon16("data_into")
}
