package org.renvano.visor.gui.tabs.mongo

import org.renvano.visor.gui.model.VisorGuiModel._
import javax.swing.table._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.VisorGuiUtils._

import org.renvano.visor.gui.common._
import VisorMetricsColumns._
import org.renvano.visor.gui.model.data._
import org.renvano.grid.util.scala.impl

/**
 * MongoDB collections table model.
 */
class VisorMongoCollectionsTableModel extends VisorFilterableTableModel with VisorAsyncRefresh {
    /** Rows. */
    private[this] var rows = Seq.empty[VisorMongoCollectionMetricsRow]

    /** Metrics shown. */
    private[this] var metricsCols = AVG

    /**
     * @return Number of collections.
     */
    @impl def unfilteredRowCount = rows.size

    /**
     * @return Columns count.
     */
    @impl def getColumnCount() = 13

    def setMetricsColumns(c: VisorMetricsColumns) {
        metricsCols = c

        val sel = rememberSelection()

        for (i <- 9 to 12)
            sortableTable.getColumnModel.getColumn(i).setCellRenderer(cellRenderer(i))

        notifyTableDataChanged()

        restoreSelection(sel)
    }

    /**
     * @return Column name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "DB"
            case 1 => "Name"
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

    /**
     * @param col Column index.
     * @return Column renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer
            case 1 => new VisorTextCellRenderer(highlight = (row: Int) => {
                    (subStringIndex(row)(0), filterLen)
                })
            case 2 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Documents</b> => %s
                    </html>
                ))
            case 3 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Indexes</b> => %s
                    </html>
                ))
            case 4 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Queries</b> => %s
                    </html>
                ))
            case 5 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Updates</b> => %s
                    </html>
                ))
            case 6 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Inserts</b> => %s
                    </html>
                ))
            case 7 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Removes</b> => %s
                    </html>))
            case 8 =>
                VisorNumberCellRenderer(xmlElementToString(
                    <html>
                        <b>Number Of Failures</b> => %s
                    </html>
                ))
            case 9 =>
                VisorNumberCellRenderer(
                    xmlElementToString(
                        <html>
                            <b>{metricsCols} Query Time</b> => %s
                        </html>),
                    VisorNumberCellRendererMode.TIME
                )
            case 10 =>
                VisorNumberCellRenderer(
                    xmlElementToString(
                        <html>
                            <b>{metricsCols} Update Time</b> => %s
                        </html>),
                    VisorNumberCellRendererMode.TIME
                )
            case 11 =>
                VisorNumberCellRenderer(
                    xmlElementToString(
                        <html>
                            <b>{metricsCols} Insert Time</b> => %s
                        </html>),
                    VisorNumberCellRendererMode.TIME
                )
            case 12 =>
                VisorNumberCellRenderer(
                    xmlElementToString(
                        <html>
                            <b>{metricsCols} Remove Time</b> => %s
                        </html>),
                    VisorNumberCellRendererMode.TIME
                )
        }
    }

    /**
     * @param col Column index.
     * @return Column tooltip.
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 =>
            xmlElementToString(
                <html>
                    <b>Database Name</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 1 =>
            xmlElementToString(
                <html>
                    <b>Collection Name</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 2 =>
            xmlElementToString(
                <html>
                    <b>Number Of Documents</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 3 =>
            xmlElementToString(
                <html>
                    <b>Number Of Indexes</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 4 =>
            xmlElementToString(
                <html>
                    <b>Number Of Queries</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 5 =>
            xmlElementToString(
                <html>
                    <b>Number Of Updates</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 6 =>
            xmlElementToString(
                <html>
                    <b>Number Of Inserts</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 7 =>
            xmlElementToString(
                <html>
                    <b>Number Of Removes</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 8 =>
            xmlElementToString(
                <html>
                    <b>Number Of Failures</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 9 =>
            xmlElementToString(
                <html>
                    <b>{metricsCols} Query Time</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 10 =>
            xmlElementToString(
                <html>
                    <b>{metricsCols} Update Time</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 11 =>
            xmlElementToString(
                <html>
                    <b>{metricsCols} Insert Time</b>{SORT_TOOLTIP_HTML}
                </html>)

        case 12 =>
            xmlElementToString(
                <html>
                    <b>{metricsCols} Remove Time</b>{SORT_TOOLTIP_HTML}
                </html>)
    }

    override def columnWidth(col: Int) = col match {
        case 0 => 100
        case 1 => 100
        case _ => 0
    }

    /**
     * @param min Minimum value.
     * @param avg Average value.
     * @param max Maximum value.
     */
    private[this] def metric(min: Long, avg: Long, max: Long) = metricsCols match {
        case MIN => min
        case AVG => avg
        case MAX => max
    }

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Value for cell at (`row`, `col`).
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val c = rows(row)

        col match {
            case 0 => c.dbName
            case 1 => c.name
            case 2 => c.documents
            case 3 => c.indexes
            case 4 => c.queries
            case 5 => c.updates
            case 6 => c.inserts
            case 7 => c.removes
            case 8 => c.failures
            case 9 => metric(c.minQueryTime, c.avgQueryTime, c.maxQueryTime)
            case 10 => metric(c.minUpdateTime, c.avgUpdateTime, c.maxUpdateTime)
            case 11 => metric(c.minInsertTime, c.avgInsertTime, c.maxInsertTime)
            case 12 => metric(c.minRemoveTime, c.avgRemoveTime, c.maxRemoveTime)
        }
    }

    /**
     * @param row Row index.
     * @return Text to filter by.
     */
    @impl protected[this] def textToFilter(row: Int) = rows(row).name

    override def selectionKeyAt(actualRow: Int): String =
        rows(actualRow).fullName

    /**
     * @param dbNames Selected database names.
     * @param showEmptyCollections `True` to show stats for empty collections.
     */
    def updateModelAsync(dbNames: Seq[String], showEmptyCollections: Boolean) {
        refreshAsync {
            val collections =
                cindy.mongos.values.flatMap(_.metrics.databaseMetrics.flatMap(_.collectionMetrics))
                    .filter(c => dbNames.contains(c.dbName) && (showEmptyCollections || c.documents > 0))
                    .groupBy(_.fullName)

            val newRows =
                collections.map { case (fullName, items) => {
                    val row = new VisorMongoCollectionMetricsRow(items.head)
                    
                    items.tail.foreach(row.add(_))
                    
                    row.aggregate(items.size)
                    
                    row
                }}.toSeq.sortBy(_.fullName)

            if (rows.nonEmpty || newRows.nonEmpty) {
                eventQueue {
                    compoundUpdate {
                        preserveSelection {
                            rows = newRows.toSeq

                            notifyTableDataChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * @param row Selected row.
     */
    def collectionAt(row: Int): String = rows(actualRowAt(row)).fullName

    /**
     * Mongo collection metrics.
     */
    private class  VisorMongoCollectionMetricsRow(m : VisorMongoCollectionMetrics) {
        val dbName: String = m.dbName
        
        val name: String = m.name

        val fullName: String = m.fullName

        /** Count docs. */
        val documents = m.documents

        /** Count indexes. */
        val indexes = m.indexes

        val em = m.execMetrics

        /** Count query invocations. */
        var queries = em.queries

        /** Count update invocations. */
        var updates = em.updates

        /** Count insert invocations. */
        var inserts = em.inserts

        /** Count remove invocations. */
        var removes = em.removes

        /** Min time of query execution. */
        var minQueryTime = em.minQueryTime

        /** Average time of query execution. */
        var avgQueryTime = em.avgQueryTime

        /** Maximum time of query execution. */
        var maxQueryTime = em.maxQueryTime

        /** Min time of update execution. */
        var minUpdateTime = em.minUpdateTime

        /** Average time of update execution. */
        var avgUpdateTime = em.avgUpdateTime

        /** Maximum time of update execution. */
        var maxUpdateTime = em.maxUpdateTime

        /** Min time of insert execution. */
        var minInsertTime = em.minInsertTime

        /** Average time of insert execution. */
        var avgInsertTime = em.avgInsertTime

        /** Maximum time of insert execution. */
        var maxInsertTime = em.maxInsertTime

        /** Min time of remove execution. */
        var minRemoveTime = em.minRemoveTime

        /** Average time of remove execution. */
        var avgRemoveTime = em.avgRemoveTime

        /** Maximum time of remove execution. */
        var maxRemoveTime = em.maxRemoveTime

        /** Count failures. */
        var failures = em.failures

        def min(cnt: Long, a: Long, b: Long): Long = if (cnt > 0) math.min(a, b) else a

        def add(m: VisorMongoCollectionMetrics) {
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
            maxUpdateTime = math.max(maxUpdateTime,em.maxUpdateTime)

            minInsertTime = if (inserts == em.inserts) em.minInsertTime else min(em.inserts, minInsertTime, em.minInsertTime)
            avgInsertTime += em.avgInsertTime
            maxInsertTime = math.max(maxInsertTime, em.maxInsertTime)

            minRemoveTime = if (removes == em.removes) em.minRemoveTime else min(em.removes, minRemoveTime, em.minRemoveTime)
            avgRemoveTime += em.avgRemoveTime
            maxRemoveTime = math.max(maxRemoveTime, em.maxRemoveTime)

            failures += em.failures
        }

        def aggregate(n: Int) {
            this.avgQueryTime /= n
            this.avgUpdateTime /= n
            this.avgInsertTime /= n
            this.avgRemoveTime /= n
        }
    }
}
