/*
 * Backs the format table with one row per instance and runs the formats one at a time inside the
 * block passed to spawn, started by start. Each result first bumps an atomic success or failure
 * counter. Then the row's status change and the table change event are posted through eventQueue.
 * okCount and errCount are read by the dialog to refresh its labels. Columns, tooltips, renderers,
 * names and widths are fixed to two columns: name and status.
 */
package org.renvano.visor.gui.tabs.ggfs

import java.util.concurrent.atomic.AtomicInteger
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.log.VisorLogger._

/**
 * Format GGFS instances table model.
 * @param ggfss GGFS instances to format.
 */
class VisorGgfsFormatTableModel(ggfss: Seq[VisorGgfs]) extends AbstractTableModel with VisorTableModel {
    /** Rows data. */
    private val rows = ggfss.map(new VisorGgfsFormatRow(_))

    /** Number of succeeded rows. */
    private val okCnt = new AtomicInteger()

    /** Number of failed rows. */
    private val errCnt = new AtomicInteger()

    /**
     * Starts format operations asynchronously and updates state of the model as
     * format operations on instances complete.
     */
    def start() {
        spawn({
            rows foreach (row => {
                // A None result is treated as a failure with no exception attached.
                VisorGuiModel.cindy.ggfsFormatAsync(row.ggfsName) match {
                    case Some(fut) => try {
                        // Blocking on the future makes the formats run strictly in sequence. An
                        // exception from it lands in the catch and marks the row failed.
                        fut.get

                        // The counter is bumped before the UI update is queued, so the label
                        // refresh triggered by the change event already sees the new total.
                        okCnt.getAndIncrement()

                        fyi("Visor format GGFS instance: %s.".format(row.ggfsName))

                        eventQueue(() => {
                            row.finish(true)

                            // Listeners, including the dialog's, are notified here and re-read
                            // both counters.
                            fireTableDataChanged()
                        })
                    }
                    catch {
                        case e: Exception => failed(row, e)
                    }

                    case None => failed(row, null)
                }
            })
        })
    }

    /**
     * Handler for failed rows.
     *
     * @param row Row that failed to format.
     * @param e Optional exception (if `null` no exception is passed).
     */
    private def failed(row: VisorGgfsFormatRow, e: Exception) {
        // The count is bumped before queuing the UI update, for the same reason as in the success
        // path.
        errCnt.getAndIncrement()

        // e is null when no future was returned.
        omg("Visor failed to format GGFS instance: %s.".format(row.ggfsName), e)

        eventQueue(() => {
            row.finish(false)

            fireTableDataChanged()
        })
    }

    /**
     * @return Number of success operations.
     */
    def okCount() = okCnt.get()

    /**
     * @return Number of failed operations.
     */
    def errCount() = errCnt.get()

    def isColumnDraggable(idx: Int) = true

    def isColumnSortable(col: Int) = true

    /**
     * @return Columns count.
     */
    def getColumnCount = 2

    /**
     * @return Rows count.
     */
    def getRowCount = rows.size

    /**
     * Returns the value at the specified location.
     *
     * @param row Row.
     * @param col Column.
     */
    def getValueAt(row: Int, col: Int): Comparable[_ <: Comparable[_ <: java.io.Serializable]] =
        rows(row).value(col)

    override def getToolTipText(col: Int) =
        col match {
            case 0 => "<html><b>GGFS Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Format Operation Status</b>" + SORT_TOOLTIP
        }

    /**
     * Returns cell renderer.
     *
     * @param col Column index.
     */
    def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorTextCellRenderer(2)
            case 1 => new VisorGgfsFormatStatusRenderer
        }

    /**
     * Returns column name.
     *
     * @param col Column index.
     */
    override def getColumnName(col: Int): String =
        col match {
            case 0 => "GGFS Name"
            case 1 => "Status"
        }

    /**
     * Returns column width.
     *
     * @param col Column index.
     */
    def columnWidth(col: Int): Int =
        col match {
            case 0 => 300
            case 1 => 100
        }
}
