package org.renvano.visor.gui.tabs.sql

import javax.swing.table.TableCellRenderer

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui._
import org.renvano.visor.gui.pref._
import org.renvano.visor.utils._

import VisorGuiUtils._

/**
 * ==Overview==
 * Query history table model.
 */
final private[sql] class VisorQueryHistoryTableModel(
    /** Data to display. */
    rows: VisorCircularBuffer[VisorSqlViewerHistoryPref]) extends VisorFilterableTableModel {
    @impl def getColumnCount() = 3

    @impl def unfilteredRowCount = rows.size()

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => rows.apply(row).time
            case 1 => rows.apply(row).cacheName
            case 2 => rows.apply(row).qry
        }
    }

    @impl protected def textToFilter(row: Int) = rows.apply(row).qry

    /**
     * @param col Column index in the model.
     * @return Tool tip text for given column.
     */
    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 => <html><b>Last Successful Usage Time</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Query</b>{SORT_TOOLTIP_HTML}</html>
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Last Used"
            case 1 => "Cache Name"
            case 2 => "Query"
        }
    }

    /**
     * @param col Column index.
     * @return Percent of table width.
     */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 15 // Last used.
            case 1 => 13 // Cache name.
            case 2 => 72 // Query.
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorTimeStampCellRenderer(<html><b>Last Usage</b> => %s </html>)

            case 1 => VisorNullableNameCellRenderer.cache()

            case 2 =>
                new VisorTextCellRenderer(2,
                    toStr = (data: Any) => flattenString(data.toString),
                    tipStr = (data: Any) =>
                        xmlElementToString(<html><b>Query</b> {"\u27af"} {stringToXml(data.toString, true)}</html>),
                    wrap = true, fill = false, highlight = (row: Int) => filterRange(row, 0)
                )
        }
    }

    /**
     * Remove selected row from table.
     */
    private[sql] def removeSelectedRow() {
        val selMdl = sortableTable.getSelectionModel

        val idx = selMdl.getMaxSelectionIndex

        if (idx >= 0 && rows.nonEmpty) {
            val selQry = getValueAt(sortableTable.getActualRowAt(idx), 2).toString

            rows.removeAll(x => x.qry == selQry)

            notifyTableDataChanged()

            if (getRowCount > 0) {
                val newIdx = math.min(getRowCount - 1, idx)

                selMdl.setSelectionInterval(newIdx, newIdx)
            }
        }
    }

    /**
     * Clear all.
     */
    private[sql] def clear() {
        rows.clear()

        notifyTableDataChanged()
    }

    /**
     * Gets unique key from value at `actualRow`.
     *
     * @param actualRow Actual row index in data model.
     * @return Unique key associated with actual row.
     */
    @impl def selectionKeyAt(actualRow: Int): Long = {
        rows.apply(actualRow).time
    }

    override def sortColumns: Seq[Nothing] = Seq.empty
}

/**
 * Query history row.
 *
 * @param lastUsageTime Last usage time.
 * @param cache Cache name.
 * @param qry Query.
 */
case class VisorQueryHistoryRow(
    lastUsageTime: Long,
    cache: String,
    qry: String
)
