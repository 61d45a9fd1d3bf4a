package org.renvano.visor.gui.dialogs.connect

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorBooleanTextCellRenderer, VisorTextCellRenderer, VisorTimeStampCellRenderer}
import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing.table._
import org.renvano.visor.gui.common.table._

import scala.xml.Elem

/**
 * RenvaNo Visor configuration paths table model.
 *
 * @param lastUsedTip Tip text for last used timestamp column.
 */
class VisorConnectTableModel(lastUsedTip: Elem) extends VisorFilterableTableModel {
    /** Cached  path descriptors. */
    private[this] var allPaths = Seq.empty[VisorConfigPath]

    /** Filtered  path descriptors. */
    private[this] var clearPaths = Seq.empty[VisorConfigPath]

    private[this] var showQPaths = false

    def clear() {
        allPaths = Seq.empty[VisorConfigPath]
        clearPaths = Seq.empty[VisorConfigPath]
    }

    def setCfgPaths(cfgPaths: Seq[VisorConfigPath]) {
        allPaths ++= cfgPaths

        clearPaths = allPaths.filter(_.valid)

        notifyTableDataChanged()
    }

    /** Paths shown in the table: all of them or only the valid ones. */
    private[this] def paths = if (showQPaths) allPaths else clearPaths

    /** Don't allow columns dragging. */
    override def isColumnDraggable(col: Int) = false

    /**
      * Gets this model columns count.
      */
    @impl override def getColumnCount() = 4

    /**
      * Gets this model unfiltered rows count.
      */
    @impl override def unfilteredRowCount = paths.size

    /**
      * Gets value at specified row and column.
      */
    @impl override def unfilteredValueAt(row: Int, col: Int) = col match {
        case 0 => paths(row).lastModified
        case 1 => paths(row).valid
        case 2 => paths(row).path
        case 3 => paths(row).lastUsed
    }

    /** Table header tool tips. */
    @impl def getToolTipText(col: Int) = col match {
        case 0 => xmlElementToString(<html><b>Time Of Last Modification</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => xmlElementToString(<html><b>Is Valid Renvano Configuration</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => xmlElementToString(<html><b>Path To Configuration File</b>{SORT_TOOLTIP_HTML}</html>)
        case 3 => xmlElementToString(lastUsedTip) + SORT_TOOLTIP_HTML
    }

    /**
     * Creates cell renderer for cell at specified location.
     *
     * @return Cell renderer to be use for specified cell.
     */
    @impl override def cellRenderer(col: Int): TableCellRenderer = {
      col match {
        case 0 =>
          new VisorTimeStampCellRenderer(xmlElementToString(<span><b>Last Modification</b> {"\u27af"} </span>))

        case 1 =>
          new VisorBooleanTextCellRenderer("✓", "Yes", "?", "Unknown",
            <html>Is Valid Renvano Configuration => <b>%s</b></html>)

        case 2 =>
          new VisorTextCellRenderer(2, highlight = row => subStringIndex(row)(0) -> filterLen)

        case 3 =>
          new VisorTimeStampCellRenderer(xmlElementToString(<span><b>Last Used</b> {"\u27af"} </span>))
      }
    }

    /**
     * Gets text from specified row to filter on.
     *
     * @param row Row index in the model.
     * @return Text to filter on.
     */
    @impl override protected def textToFilter(row: Int) = paths(row).path

    /**
     * Gets this model column name at specified location.
     */
    override def getColumnName(col: Int) = col match {
        case 0 => "Last Modified"
        case 1 => ""
        case 2 => "Path"
        case 3 => "Last Used"
    }

    /**
     * Gets this model column preferred width.
     */
    override def columnWidth(col: Int) = col match {
        case 0 => 175
        case 1 => 10
        case 2 => remainingColumnWidth(2)
        case 3 => 175
    }

    /**
     * Unique key definition method subclasses should implement.
     */
    @impl override def selectionKeyAt(actualRow: Int): Any = paths(actualRow).path

    /**
      * Change question path showing.
      *
      * @param showQPaths New value of question path showing flag.
      */
    private[connect] def setShowQuestionablePaths(showQPaths: Boolean) {
        preserveSelection {
            this.showQPaths = showQPaths

            notifyTableDataChanged()
        }
    }

    /**
     * @return Columns indexes that participate in rows sorting by default.
     */
    override def sortColumns = Seq(-3, 2) // Last Used and Path.
}

/**
 * RenvaNo Visor path descriptor data type.
 */
case class VisorConfigPath(valid: Boolean, path: String, lastModified: Long) {
    var lastUsed: Long = -1
}

object VisorConfigPath {
    /** Creates path descriptor with specified last used timestamp. */
    def apply(valid: Boolean, path: String, lastModified: Long, lastUsed: Long): VisorConfigPath = {
        val cfg = new VisorConfigPath(valid, path, lastModified)

        cfg.lastUsed = lastUsed

        cfg
    }
}
