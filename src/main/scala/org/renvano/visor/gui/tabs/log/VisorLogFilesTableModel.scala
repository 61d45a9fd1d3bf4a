package org.renvano.visor.gui.tabs.log

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._

import java.io.File

import VisorNumberCellRendererMode._

import javax.swing.table._

import java.lang.{Long => JavaLong}

import org.renvano.visor.gui._

/**
 * ==Overview==
 * Visor GUI table model for log files.
 *
 */
class VisorLogFilesTableModel(rows : Seq[(String, Long, Long)]) extends VisorFilterableTableModel {
    @impl override def getColumnCount = 3

    @impl override def unfilteredRowCount = rows.size

    @impl override def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r._1
            case 1 => r._2: JavaLong
            case 2 => r._3: JavaLong
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Size"
            case 2 => "Modified"
        }
    }

    @impl
    def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(
                align = 2,
                valueMk = (a) => new File(a.toString).getName,
                tipMk = (a) => a.toString,
                highlight = (row: Int) => (subStringIndex(row)(0), filterLen)
            )

            case 1 => new VisorNumberCellRenderer(
                Some(VisorGuiUtils.xmlElementToString(<html><b>File Size</b> => %s</html>)),
                mode = MEMORY
            )

            case 2 => new VisorTimeStampCellRenderer(
                tipPrefix = "<b>File Last Modified Date</b>\u27af "
            )
        }
    }

    @impl
    def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html><b>Log File Path</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 1 => VisorGuiUtils.xmlElementToString(
                <html><b>Log File Size</b>{SORT_TOOLTIP_HTML}</html>
            )
            case 2 => VisorGuiUtils.xmlElementToString(
                <html><b>Log File Last Modified Date</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    /**
     * @param col Column index in the model.
     * @return Preferred column width.
     */
    override def columnWidth(col: Int) = {
        col match {
            case 0 => 0 // Let it be adjusted.
            case 1 => 30
            case 2 => 70
        }
    }

    /**
     * @param row Model row index.
     */
    @impl override protected[this] def textToFilter(row: Int) = new File(rows(row)._1).getName

    /**
     * No listeners to remove.
     */
    @impl def removeListeners() {}

    /**
     * @param row Model row index.
     */
    def getFileAt(row: Int) = {
        rows(actualRowAt(row))
    }

    /**
     * Gets key for given actual row. Key is an unique identifier for objects
     * displayed in the table model that is stable between refreshes.
     *
     * @param actualRow Actual row index in this model.
     * @return Unique key for given actual row.
     */
    def selectionKeyAt(actualRow: Int): Any = rows(actualRow)._1
}
