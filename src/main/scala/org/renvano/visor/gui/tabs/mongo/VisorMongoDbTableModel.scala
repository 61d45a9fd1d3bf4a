package org.renvano.visor.gui.tabs.mongo

import java.util.UUID
import javax.swing.table.TableCellRenderer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorMetricsColumns._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.{VisorAsyncRefresh, VisorMetricsColumns}
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data.VisorMongoDatabaseMetrics

/**
 * Mongo rows table model.
 */
class VisorMongoDbTableModel extends VisorFilterableTableModel with VisorAsyncRefresh {
    /**
     * Internal data holder with GUI aggregation.
     */
    private class VisorMongoDatabaseMetricsRow(m: VisorMongoDatabaseMetrics) {
        val name = m.name
        val collections = m.collectionMetrics.size
        val documents = m.documents
        val indexes = m.indexes
        val em = m.execMetrics

        var queries = em.queries
        var updates = em.updates
        var inserts = em.inserts
        var removes = em.removes
        var minQueryTime = em.minQueryTime
        var avgQueryTime = em.avgQueryTime
        var maxQueryTime = em.maxQueryTime
        var minUpdateTime = em.minUpdateTime
        var avgUpdateTime = em.avgUpdateTime
        var maxUpdateTime = em.maxUpdateTime
        var minInsertTime = em.minInsertTime
        var avgInsertTime = em.avgInsertTime
        var maxInsertTime = em.maxInsertTime
        var minRemoveTime = em.minRemoveTime
        var avgRemoveTime = em.avgRemoveTime
        var maxRemoveTime = em.maxRemoveTime
        var failures = em.failures

        def min(cnt: Long, a: Long, b: Long) = if (cnt > 0) math.min(a, b) else a

        def add(m: VisorMongoDatabaseMetrics) {
            val em = m.execMetrics

            queries += em.queries
            updates += em.updates
            inserts += em.inserts
            removes += em.removes
            minQueryTime = if (queries == em.queries) em.minQueryTime else min(em.queries, minQueryTime, em.minQueryTime)
            avgQueryTime += em.avgQueryTime
            maxQueryTime = math.max(maxQueryTime, em.maxQueryTime)
            minUpdateTime = if (updates == em.updates) em.minUpdateTime else min(em.updates, minUpdateTime, em.minUpdateTime)
            avgUpdateTime += em.avgUpdateTime
            maxUpdateTime = math.max(maxUpdateTime, em.maxUpdateTime)
            minInsertTime = if (inserts == em.inserts) em.minInsertTime else min(em.inserts, minInsertTime, em.minInsertTime)
            avgInsertTime += em.avgInsertTime
            maxInsertTime = math.max(maxInsertTime, em.maxInsertTime)
            minRemoveTime = if (removes == em.removes) em.minRemoveTime else min(em.removes, minRemoveTime, em.minRemoveTime)
            avgRemoveTime += em.avgRemoveTime
            maxRemoveTime = math.max(maxRemoveTime, em.maxRemoveTime)
            failures += em.failures
        }

        def aggregate(n: Int) {
            avgQueryTime /= n
            avgUpdateTime /= n
            avgInsertTime /= n
            avgRemoveTime /= n
        }
    }

    /** Latest data frame. */
    private[this] var rows = Seq.empty[VisorMongoDatabaseMetricsRow]

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount() = 13

    /** Columns groups to show. */
    private[this] var metricsCols = MIN

    /**
     * Setter for visible metrics columns.
     *
     * @param c Columns group to show.
     */
    def setMetricsColumns(c: VisorMetricsColumns.VisorMetricsColumns) {
        metricsCols = c

        val sel = rememberSelection()

        // Re-assign renderers to metrics columns.
        for (col <- 9 to 12)
            sortableTable.getColumnModel.getColumn(col).setCellRenderer(cellRenderer(col))

        notifyTableDataChanged()

        restoreSelection(sel)
    }

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Name"
            case 1 => "Cols"
            case 2 => "Docs"
            case 3 => "Indexes"
            case 4 => "Queries"
            case 5 => "Updates"
            case 6 => "Inserts"
            case 7 => "Removes"
            case 8 => "Failures"
            case 9 => "Query Time"
            case 10 => "Update Time"
            case 11 => "Insert Time"
            case 12 => "Remove Time"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorTextCellRenderer(highlight = (row: Int) => {
                    subStringIndex(row)(0) -> filterLen
                })

            case 1 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Collections</b> => %s</html>
                )
            case 2 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Documents</b> => %s</html>
                )
            case 3 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Indexes</b> => %s</html>
                )
            case 4 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Queries</b> => %s</html>
                )
            case 5 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Updates</b> => %s</html>
                )
            case 6 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Inserts</b> => %s</html>
                )
            case 7 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Removes</b> => %s</html>
                )
            case 8 =>
                VisorNumberCellRenderer(
                    <html><b>Number Of Failures</b> => %s</html>
                )
            case 9 =>
                VisorNumberCellRenderer(
                    <html><b>{metricsCols} Query Time</b> => %s</html>,
                    VisorNumberCellRendererMode.TIME
                )
            case 10 =>
                VisorNumberCellRenderer(
                    <html><b>{metricsCols} Update Time</b> => %s</html>,
                    VisorNumberCellRendererMode.TIME
                )
            case 11 =>
                VisorNumberCellRenderer(
                    <html><b>{metricsCols} Insert Time</b> => %s</html>,
                    VisorNumberCellRendererMode.TIME
                )
            case 12 =>
                VisorNumberCellRenderer(
                    <html><b>{metricsCols} Remove Time</b> => %s</html>,
                    VisorNumberCellRendererMode.TIME
                )
        }
    }

    @impl def getToolTipText(col: Int): String = xmlElementToString {
        col match {
            case 0 =>
                <html>
                    <b>Database Name</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 1 =>
                <html>
                    <b>Number Of Collections</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 2 =>
                <html>
                    <b>Number Of Documents</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 3 =>
                <html>
                    <b>Number Of Indexes</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 4 =>
                <html>
                    <b>Number Of Queries</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 5 =>
                <html>
                    <b>Number Of Updates</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 6 =>
                <html>
                    <b>Number Of Inserts</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 7 =>
                <html>
                    <b>Number Of Removes</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 8 =>
                <html>
                    <b>Number Of Failures</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 9 =>
                <html>
                    <b>{metricsCols} Query Time</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 10 =>
                <html>
                    <b>{metricsCols} Update Time</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 11 =>
                <html>
                    <b>{metricsCols} Insert Time</b>
                    { SORT_TOOLTIP_HTML }
                </html>
            case 12 =>
                <html>
                    <b>{metricsCols} Remove Time</b>
                    { SORT_TOOLTIP_HTML }
                </html>
        }
    }

    override def columnWidth(col: Int) = if (col == 0) 150 else 0

    /** Picks the value for the currently shown columns group. */
    private[this] def metric(min: Long, avg: Long, max: Long) = metricsCols match {
        case MIN => min
        case AVG => avg
        case MAX => max
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val m = rows(row)

        col match {
            case 0 => m.name
            case 1 => m.collections
            case 2 => m.documents
            case 3 => m.indexes
            case 4 => m.queries
            case 5 => m.updates
            case 6 => m.inserts
            case 7 => m.removes
            case 8 => m.failures

            case 9 => metric(m.minQueryTime, m.avgQueryTime, m.maxQueryTime)
            case 10 => metric(m.minUpdateTime, m.avgUpdateTime, m.maxUpdateTime)
            case 11 => metric(m.minInsertTime, m.avgInsertTime, m.maxInsertTime)
            case 12 => metric(m.minRemoveTime, m.avgRemoveTime, m.maxRemoveTime)
        }
    }

    @impl protected[this] def textToFilter(row: Int) = rows(row).name

    override def selectionKeyAt(actualRow: Int) = rows(actualRow).name

    /**
     * Updates data in model with metrics of given nodes.
     *
     * @param driver `True` if called in driver mode.
     * @param lastNodeIds Last processed node IDs.
     */
    def updateModelAsync(driver: Boolean, lastNodeIds: Seq[UUID]) {
        refreshAsync {
            val filteredMongos =
                if (driver)
                    VisorGuiModel.cindy.mongos
                else
                    VisorGuiModel.cindy.mongos.filterKeys(nid => lastNodeIds.contains(nid))

            val newRows = filteredMongos.values.flatMap(
                mongo => mongo.metrics.databaseMetrics).groupBy(o =>
                o.name).map(entry => {
                val items = entry._2

                val g = new VisorMongoDatabaseMetricsRow(items.head)

                items.tail.foreach(g.add)

                g.aggregate(items.size)

                g
            }).toSeq.sortBy(g => g.name)

            if (rows.nonEmpty || newRows.nonEmpty) {
                eventQueue {
                    compoundUpdate {
                        preserveSelection {
                            rows = newRows
                            notifyTableDataChanged()
                        }
                    }
                }}
        }
    }

    /**
     * Gets database name for given row.
     *
     * @param row Table row.
     */
    def databaseAt(row: Int) = rows(actualRowAt(row)).name

    @impl def removeListeners() {}
}
