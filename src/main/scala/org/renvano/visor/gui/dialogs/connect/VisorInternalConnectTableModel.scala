package org.renvano.visor.gui.dialogs.connect

import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.renderers.{VisorTimeStampCellRenderer, VisorTextCellRenderer, VisorBooleanTextCellRenderer}
import javax.swing.table.TableCellRenderer
import scala.xml.Elem
import org.apache.ignite.internal.util.scala.impl

/**
 * Table model of renvano configuration paths.
 */
class VisorInternalConnectTableModel(lastUsedTip: Elem) extends VisorFilterableTableModel {
    /** Whether to show all paths, or only valid paths. */
    private[this] var showQPaths = false

    /** Collection of all added paths. */
    private[this] var allPaths = Seq.empty[VisorInternalConnectRow]

    /** Collection of valid paths. */
    private[this] var clearPaths = Seq.empty[VisorInternalConnectRow]

    /**
     * Clear this model.
     */
    def clear() {
        allPaths = Seq.empty[VisorInternalConnectRow]
        clearPaths = Seq.empty[VisorInternalConnectRow]
    }

    /**
     * @param cfgPaths Paths to add.
     */
    def rows(cfgPaths: Seq[VisorInternalConnectRow]) {
        allPaths ++= cfgPaths
        clearPaths = allPaths.filter(_.valid)

        notifyTableDataChanged()
    }

    /**
     * @return Collection of paths to show.
     */
    private[this] def paths: Seq[VisorInternalConnectRow] = if (showQPaths) allPaths else clearPaths

    /**
     * No columns with this model is draggable.
     *
     * @param col Column index in data model.
     */
    override def isColumnDraggable(col: Int) = false

    /**
     * @return A number of columns in this data model.
     */
    @impl def getColumnCount(): Int = 4

    /**
     * Implementation is responsible for returning a real number of rows in underlying data model
     * without filtering applied. This number will be internally cached and used by wrapping
     * table models or Swing renderers.
     *
     * @return Unfiltered number of rows in underlying data model.
     */
    @impl def unfilteredRowCount: Int = paths.size

    /**
     * Implementation is responsible for returning a value in given cell without filtering applied.
     *
     * @param row Unfiltered row index.
     * @param col Column index.
     * @return A value for given cell.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => paths(row).lastModified
            case 1 => paths(row).valid
            case 2 => paths(row).path
            case 3 => paths(row).lastUsed
        }
    }

    /**
     * Some columns in this model can be sortable.
     *
     * @return Sequence of column sort descriptors.
     */
    override def sortColumns = Seq(-3, 2)

    /**
     * Tooltips for table headers.
     *
     * @param col Column index in data model.
     */
    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Time Of Last Modification</b>{SORT_TOOLTIP_HTML}</html>

            case 1 => <html><b>Is Valid Renvano Configuration</b>{SORT_TOOLTIP_HTML}</html>

            case 2 => <html><b>Path To Configuration File</b>{SORT_TOOLTIP_HTML}</html>

            case 3 => <html>{lastUsedTip}{SORT_TOOLTIP_HTML}</html>
        }
    }

    /**
     * Map of fixed columns width with column indexes as keys.
     */
    override def fixedColumns() = Map(1 -> 24)

    /**
     * Cell renderer to use for given column.
     *
     * @param col Column index in data model.
     * @return Renderer to use for given column or `null` if default renderer should be used.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorTimeStampCellRenderer(<html><b>Last Modification</b> => %s</html>)

            case 1 =>
                new VisorBooleanTextCellRenderer("\u2713", "Yes", "?", "Unknown",
                    <html>Is Valid Renvano Configuration => <b>%s</b></html>)

            case 2 =>
                // Highlights matches of the filter in the path column.
                new VisorTextCellRenderer(align = 2, wrap = false, highlight = row => filterRange(row, 0))

            case 3 =>
                new VisorTimeStampCellRenderer(<html><b>Last Used</b> => %s</html>)
        }
    }

    /**
     * Gets value to be filtered by from a value object.
     *
     * @param row Unfiltered row index.
     * @return String value to filter by.
     */
    @impl protected def textToFilter(row: Int): String = paths(row).path

    /**
     * Gets column name AS IS - implementation should neither transform nor format returned value.
     *
     * @param col Column index in data model.
     * @return Column name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Last Modified"
            case 1 => ""
            case 2 => "Path"
            case 3 => "Last Used"
        }
    }

    /**
     * Relative column width in percent of the whole table.
     */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 14
            case 1 => 3
            case 2 => 69
            case 3 => 14
        }
    }

    /**
     * Gets key that should be used for rows selection.
     *
     * @param actualRow Unfiltered row index.
     * @return Object that should be used as selection key.
     */
    @impl def selectionKeyAt(actualRow: Int): Any = paths(actualRow).path

    /**
     * @param showQPaths `True` to show all paths, `false` to show only valid paths.
     */
    private[connect] def setShowQuestionablePaths(showQPaths: Boolean) {
        preserveSelection {
            this.showQPaths = showQPaths

            notifyTableDataChanged()
        }
    }
}

/**
 * Configuration file candidate.
 */
case class VisorInternalConnectRow(
    valid: Boolean,
    path: String,
    lastModified: Long
) {
    var lastUsed: Long = -1
}

/**
 * Companion object with factory that also sets last used time.
 */
object VisorInternalConnectRow {
    def apply(valid: Boolean, path: String, lastModified: Long, lastUsed: Long): VisorInternalConnectRow = {
        val cfg = new VisorInternalConnectRow(valid, path, lastModified)

        cfg.lastUsed = lastUsed

        cfg
    }
}
