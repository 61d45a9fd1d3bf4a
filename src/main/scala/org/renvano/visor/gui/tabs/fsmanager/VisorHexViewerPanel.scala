package org.renvano.visor.gui.tabs.fsmanager

import java.awt.{Component, Point}
import java.awt.event.KeyEvent
import java.io.File
import java.nio.file.Files
import java.util.regex.Pattern
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.{GridUtils => U}

import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl

import scala.collection.{immutable, mutable}

/**
 * GUI hex viewer component.
 */
class VisorHexTable(mdl: VisorHexTableModel) extends VisorTable(mdl) with VisorView {
    /** Number of bytes per row. */
    val bytesPerRow: Int = mdl.bytesPerRow

    /** Lead selection offset. */
    private var leadSelectionOff = 0

    /** Anchor selection offset. */
    private var anchorSelectionOff = 0

    setCellSelectionEnabled(true)

    /**
     * @param begin Starting offset.
     * @param end Ending offset.
     */
    @impl def scrollToOffset(begin: Int, end: Int) {
        scrollToLine(begin / bytesPerRow)
    }

    /**
     * @param n Row to scroll to.
     */
    @impl def scrollToLine(n: Int) {
        scrollRowToVisible(n)
    }

    /**
     * @return Line count in this document.
     */
    @impl def lineCount(): Int =
        mdl.getRowCount

    /**
     * @param p Point to match.
     * @return Position.
     */
    @impl def viewToModel(p: Point): Int =
        rowAtPoint(p) * bytesPerRow

    /**
     * Search given pattern in this viewer.
     *
     * @param ptrn Pattern to search for.
     * @return List of highlight positions.
     */
    @impl def search(ptrn: Pattern): Seq[VisorHighlightPosition] = {
        Seq.empty
    }

    /**
     * Does nothing.
     */
    @impl def paintSelectionFirst() {
        // No-op.
    }

    /**
     * Gets text selection. Non-printable bytes are replaced with dots.
     *
     * @return Selection text in human-readable format.
     */
    @impl def selectedText(): String = {
        val begin = math.min(leadSelectionOff, anchorSelectionOff)
        val end = math.max(leadSelectionOff, anchorSelectionOff)

        val sb = new mutable.StringBuilder(end - begin + 1)

        val binaryC = '.'

        (begin to end) map(i => (i, mdl.content(i))) foreach {
            case (i, b) => sb.append(if (b >= 32 && b <= 126) b.asInstanceOf[Char] else binaryC)
        }

        sb.toString()
    }

    /**
     * @return Selection text in hex format.
     */
    def selectedHexText(): String = {
        val begin = math.min(leadSelectionOff, anchorSelectionOff)
        val end = math.max(leadSelectionOff, anchorSelectionOff)

        val sz = end - begin + 1

        val sb = new mutable.StringBuilder(sz * 3)

        (begin to end) foreach(i => {
            val b = mdl.content(i) & 0xFF

            if (b < 16)
                sb.append("0").append(Integer.toHexString(b).toUpperCase).append(" ")
            else
                sb.append(Integer.toHexString(b).toUpperCase).append(" ")
        })

        sb.setLength(sb.length - 1)

        sb.toString()
    }

    /**
     * Copies buffer content to specified file.
     *
     * @param file File to write content to.
     */
    def exportBuf(file: File) {
        Files.write(file.toPath, mdl.content)
    }

    /**
     * @param n Line number.
     * @return Line start offset (inclusive) for given line number.
     */
    @impl def getLineStartOffset(n: Int) =
        n * bytesPerRow

    /**
     * @param n Line number.
     * @return Line end offset (inclusive) for given line number.
     */
    @impl def getLineEndOffset(n: Int) =
        math.min((n + 1) * bytesPerRow - 1, mdl.content.length - 1)

    /**
     * @param text Text to append to document text area.
     */
    @impl def append(text: String) {}

    /**
     * Selects all document.
     */
    override def selectAll() {
        leadSelectionOff = 0
        anchorSelectionOff = mdl.content.length - 1

        repaint()
    }

    /**
     * Clears document viewer.
     */
    @impl def clear() {
        mdl.content = Array.empty[Byte]

        mdl.notifyTableDataChanged()
    }

    /**
     * Sets content to the first `sz` bytes of given buffer.
     *
     * @param buf Source buffer.
     * @param sz Number of bytes to copy.
     */
    def content(buf: Array[Byte], sz: Int) {
        mdl.content = new Array[Byte](sz)
        
        Array.copy(buf, 0, mdl.content, 0, sz)

        edtInvokeAndWait(mdl.notifyTableDataChanged())
    }

    def toDataCell(off: Int): (Int, Int) = {
        val anchorOff = math.min(math.max(0, off), mdl.content.length - 1)

        val row = anchorOff / bytesPerRow
        val col = anchorOff % bytesPerRow

        (row, math.min(col, bytesPerRow - 1))
    }

    /**
     * @param row Cell row.
     * @param col Cell column.
     */
    private def ensureCellIsVisible(row: Int, col: Int) {
        val cellRect = getCellRect(row, col, false)

        if (cellRect != null)
            scrollRectToVisible(cellRect)
    }

    /**
     * @param off Offset in content.
     * @param extend Whether to extend selection or not.
     */
    def selectionByOffsets(off: Int, extend: Boolean) {
        if (extend)
            leadSelectionOff = off
        else {
            anchorSelectionOff = off
            leadSelectionOff = off
        }

        if (getAutoscrolls) {
            val (endRow, endCol) = toDataCell(off)

            ensureCellIsVisible(endRow, endCol)
        }

        repaint()
    }

    /**
     * Changes current selection.
     *
     * @param row Cell row.
     * @param col Cell column.
     * @param toggle  Ignored.
     * @param extend  If true, extends the current selection; if false, replaces it.
     */
    override def changeSelection(row: Int, col: Int, toggle: Boolean, extend: Boolean) {
        selectionByOffsets(row * bytesPerRow + (if (col == bytesPerRow) col - 1 else col), extend)
    }

    /**
     * @param e Key event.
     */
    override protected def processKeyEvent(e: KeyEvent) {
        if (e.getID == KeyEvent.KEY_PRESSED) {
            val extend = e.isShiftDown
            val additional = if (U.isMacOs) e.isMetaDown else e.isControlDown

            /**
             * @param off Offset in current content.
             */
            def select(off: Int) {
                selectionByOffsets(off, extend)

                e.consume()
            }
            
            e.getKeyCode match {
                case KeyEvent.VK_PAGE_UP =>
                    if (additional)
                        select(0)
                    else {
                        val visibleRowCnt = getVisibleRect.height / getRowHeight

                        select(math.max(leadSelectionOff - visibleRowCnt * bytesPerRow, 0))
                    }

                case KeyEvent.VK_PAGE_DOWN =>
                    if (additional)
                        select(mdl.content.length - 1)
                    else {
                        val visibleRowCnt = getVisibleRect.height / getRowHeight

                        select(math.min(leadSelectionOff + visibleRowCnt * bytesPerRow, mdl.content.length - 1))
                    }

                case KeyEvent.VK_LEFT =>
                    select(math.max(leadSelectionOff - 1, 0))

                case KeyEvent.VK_RIGHT =>
                    select(math.min(leadSelectionOff + 1, mdl.content.length - 1))

                case KeyEvent.VK_UP =>
                    select(math.max(leadSelectionOff - bytesPerRow, 0))

                case KeyEvent.VK_DOWN =>
                    select(math.min(leadSelectionOff + bytesPerRow, mdl.content.length - 1))

                case KeyEvent.VK_HOME =>
                    select(leadSelectionOff / bytesPerRow * bytesPerRow)

                case KeyEvent.VK_END =>
                    select(math.min(leadSelectionOff / bytesPerRow * bytesPerRow + bytesPerRow - 1,
                        mdl.content.length - 1))

                case _ =>
            }
        }

        super.processKeyEvent(e)
    }

    /**
     * @param row Row in data model.
     * @param col Column in data model.
     * @return `True` if given cell is selected.
     */
    override def isCellSelected(row: Int, col: Int): Boolean = {
        if (col == bytesPerRow)
            false
        else {
            val start = math.min(leadSelectionOff, anchorSelectionOff)
            val end = math.max(leadSelectionOff, anchorSelectionOff)

            val off = row * bytesPerRow + col

            off >= start && off <= end
        }
    }

    /**
     * @param renderer The [[TableCellRenderer]] to prepare.
     * @param row The row of the cell to render, where 0 is the first row.
     * @param col The column of the cell to render, where 0 is the first column.
     * @return Component used to paint the given cell.
     */
    override def prepareRenderer(renderer: TableCellRenderer, row: Int, col: Int): Component = {
        val value = getValueAt(row, col)

        val isSelected = isCellSelected(row, col)

        val hasFocus = (row, col) == toDataCell(leadSelectionOff)

        // Fetch component.
        renderer.getTableCellRendererComponent(this, value, isSelected, hasFocus, row, col)
    }
}

/**
 * Table model for hex viewer table.
 */
class VisorHexTableModel extends AbstractTableModel with VisorTableModel {
    /** Replacement for binary data in ASCII field. */
    private val BINARY_C = '.'.toByte

    /** Buffer content to render. */
    var content = Array.empty[Byte]

    /** Number of bytes per row. */
    val bytesPerRow = 16

    /** Column names. */
    private val colNames: immutable.IndexedSeq[String] = {
        // "+0", "+1", "+2", ..., "ASCII Dump"
        (0 until bytesPerRow).map(x => "+" + Integer.toHexString(x).toUpperCase) ++ Seq("ASCII Dump")
    }

    /** All possibly byte values represented as strings. */
    private val byteStrVals: Seq[String] = {
        // "00", "01", ..., "FF"
        for (i <- 0 until 256) yield {
            val hex = Integer.toHexString(i).toUpperCase

            if (i < 16) "0" + hex else hex
        }
    }

    /**
     * @param row Row in data model.
     * @param col Column in data model.
     * @return Offset.
     */
    private def cellToOffset(row: Int, col: Int): Int = {
        if (row < 0 || row >= getRowCount || col < 0 || col >= bytesPerRow)
            -1
        else {
            val off = row * bytesPerRow + col

            if (off < 0 || off >= content.length) -1 else off
        }
    }

    /**
     * @return Column count.
     */
    @impl def getColumnCount(): Int = colNames.size

    /**
     * @param col Column number to match.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = colNames(col)

    /**
     * Returns custom renderer for passed column.
     *
     * @param col Column number.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 16 ⇒
            // ASCII column renderer.
            new VisorTextCellRenderer(2, highlight = row => {
                val cols = for (i ← 0 until bytesPerRow)
                    yield (i, sortableTable.isCellSelected(row, i))

                // First selected column in the row and number of selected columns.
                cols.find(_._2) match {
                    case Some((begin, _)) ⇒ (begin, cols.count(_._2))
                    case _ ⇒ (-1, -1)
                }
            }) {
                setFont(VisorTheme.MONO_SPACED_FONT)
            }

        case _ ⇒ new VisorTextCellRenderer() {
            setFont(VisorTheme.MONO_SPACED_FONT)
        }
    }

    /**
     * @return Row count.
     */
    @impl def getRowCount(): Int = (content.length + bytesPerRow - 1) / bytesPerRow

    /**
     * @param row Row in data model.
     * @param col Column in data model.
     * @return Cell value.
     */
    @impl protected def valueAt(row: Int, col: Int): Any = {
        if (col == bytesPerRow) {
            // Generate ASCII dump for a row.
            val off = cellToOffset(row, 0)

            if (off == -1)
                ""
            else {
                val maxOff = math.min(bytesPerRow + off, content.length)

                // Replace all non-readable characters with dot character.
                val row = new String((off until maxOff).map(i => {
                    val b = content(i)

                    if (b < 32 || b > 126) BINARY_C else b
                }).toArray)

                row
            }
        }
        else {
            val off = cellToOffset(row, col)

            if (off == -1) "" else byteStrVals(content(off) & 0xFF)
        }
    }

    /**
     * @param col Column number to match.
     * @return Column width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 16 => 0 // ASCII field should have flex width.
            case _ => 1
        }
    }

    /**
     * @return Column index to put into center of view when table will be resized.
     */
    override def mainColumn: Int = bytesPerRow

    /**
     * @param actualRow Actual (not sorted) row index.
     * @return Selection key that should be used to preserve selection between sorting.
     */
    @impl def selectionKeyAt(actualRow: Int): Int =
        actualRow

    /**
     * @param col Column number to match.
     * @return Column tool tip text.
     */
    @impl def getToolTipText(col: Int): String =
        xmlElementToString(<html><b>{colNames(col)}</b></html>)

    /**
     * @param col Column number to match.
     * @return Whether or not a column is available for resizing.
     */
    override def isColumnResizable(col: Int): Boolean = false

    /**
     * @param col Column number to match.
     * @return Whether or not a column is available for dragging.
     */
    override def isColumnDraggable(col: Int): Boolean = false

    /**
     * @param col Column number to match.
     * @return Whether or not a column is available for sorting.
     */
    override def isColumnSortable(col: Int): Boolean = false

    /**
     * @return Columns involved in sorting.
     */
    override def sortColumns = Seq.empty


}
