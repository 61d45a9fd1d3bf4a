package org.renvano.visor.gui.tabs.sql

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.VisorGuiUtils._
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.common.table.VisorTableModel

import scala.collection.mutable.ArrayBuffer

/**
 * Data model for query results.
 */
private[sql] class VisorQueryResultsTableModel extends AbstractTableModel with VisorTableModel {
    /** Data. */
    private[this] var rows: Array[Array[Any]] = Array.empty

    /** Columns labels. */
    private[this] var names: Seq[String] = Seq.empty

    /** Columns full names with table name. */
    private[this] var fullNames: Seq[String] = Seq.empty

    /** Flag for explain mode. */
    private[this] var explain = false

    /**
     * @param row Row index in model.
     * @param col Column index in model.
     * @return Value for given coordinates.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        rows(row)(col)
    }

    @impl def getRowCount = rows.size

    @impl def getToolTipText(col: Int): String = {
        xmlElementToString(
            <html><b>{fullNames(col)}</b>{if (!explain) SORT_TOOLTIP_HTML}</html>
        )
    }

    /**
     * @param col Column index in model.
     * @return Preferred column width.
     */
    override def columnWidth(col: Int) = 100

    /**
     * @param col Column index in model.
     * @return Column title.
     */
    override def getColumnName(col: Int): String = names(col)

    /**
     * @param col Column index in model.
     * @return Renderer for column values.
     */
    @impl def cellRenderer(col: Int) = VisorQueryResultsTableModel.RENDER

    @impl def getColumnCount: Int = names.size

    override def sortColumns = Seq.empty

    /**
     * Update results set model with new data.
     *
     * @param tab Contains new data.
     */
    private[sql] def update(tab: VisorQueryTab) {
        /**
         * @param col Column descriptor.
         * @return Full column name.
         */
        def fullName(col: (String, String)) =
            (if (col._1.nonEmpty) col._1 + "." else "") + col._2

        rows = tab.rows

        names = (ArrayBuffer.empty[String] /: tab.colNames)((buf, col) =>
            buf += (if (buf.contains(col._2)) fullName(col) else col._2))

        fullNames = tab.colNames.map(fullName)

        explain = tab.explain
    }

    /**
     * Update data.
     *
     * @param newRows Data - rows with columns values.
     */
    private[sql] def update(newRows: Array[Array[Any]]) {
        rows = newRows
    }

    /**
     * @param actualRow Actual row in model.
     * @return Unique key for given row.
     */
    @impl def selectionKeyAt(actualRow: Int): String =
        rows(actualRow).mkString("-")
}

/**
 * Shared resources for query results model.
 */
private[sql] object VisorQueryResultsTableModel extends Serializable {
    /** Renderer for values in data table. */
    private final val RENDER = new VisorTextCellRenderer(SwingConstants.LEFT, showTooltip = false, multiline = false)
}
