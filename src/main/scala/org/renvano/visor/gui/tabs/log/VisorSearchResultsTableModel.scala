package org.renvano.visor.gui.tabs.log

import java.awt.EventQueue
import java.util.UUID
import javax.swing._
import javax.swing.table._

import com.jidesoft.grid.SortableTableModel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.common.renderers.{VisorNodeId8CellRenderer, VisorTextCellRenderer, VisorTimeStampCellRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.utils.VisorRunnable._

import scala.xml.Utility._

/**
 * Search results table model.
 */
final private[log] class VisorSearchResultsTableModel extends AbstractTableModel with VisorTableModel
    with VisorRelatedPanelListener[UUID] {
    /** Initial unfiltered rows. */
    private[this] var allRows = Array.empty[VisorLogSearchResult]

    /** Visible filtered rows. */
    private[this] var rows = Array.empty[VisorLogSearchResult]

    /** Current log search string. */
    private[this] var searchStr = ""

    /** Currently selected row. */
    private[this] var curSel: VisorLogSearchResult = null

    /**
     * @param row Selected row.
     */
    def searchResult(row: Int): VisorLogSearchResult = rows(row)

    /**
     * @param row Selected row.
     */
    def nid(row: Int): UUID = rows(row).nid

    /**
     * @return Unique node IDs of visible rows.
     */
    def uniqueNid(): Seq[UUID] = rows.map(_.nid).distinct.toSeq

    /**
     * @param row Row in table model.
     * @param col Column in table model.
     * @return Column value.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => rows(row).nid
            case 1 => rows(row).filePath
            case 2 => rows(row).fileSize
            case 3 => rows(row).lastModified
            case 4 => rows(row).lineCount
            case 5 => rows(row).lineNumber
            case 6 => rows(row)
        }
    }

    /**
     * @param actualRow Actual row index.
     */
    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)
        
        row.nid + row.filePath
    }

    @impl def getRowCount(): Int = rows.size

    /**
     * @param col Column index.
     * @return Tool tip text for column header.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Log File Path Relative To Search Folder</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => VisorGuiUtils.xmlElementToString(<html><b>Log File Size</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => VisorGuiUtils.xmlElementToString(<html><b>Log File Last Modification</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => VisorGuiUtils.xmlElementToString(<html><b>Lines Count</b>{SORT_TOOLTIP_HTML}</html>)
            case 5 => VisorGuiUtils.xmlElementToString(<html><b>Line Number</b></html>)
            case 6 => VisorGuiUtils.xmlElementToString(<html><b>Line Found</b></html>)
        }
    }

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 90
            case 1 => 200
            case 2 => 65
            case 3 => 120
            case 4 => 80
            case 5 => 80
            case 6 => remainingColumnWidth(6)
        }
    }

    /**
     * @param col Column index.
     * @return Column title.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Relative File Path"
            case 2 => "File Size"
            case 3 => "Last Modified"
            case 4 => "Lines"
            case 5 => "Line #"
            case 6 => "Line Found"
        }
    }

    /**
     * @param col Column index.
     * @return Cell renderer for column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer

            case 1 => new VisorTextCellRenderer(align = SwingConstants.LEFT)

            case 2 => new VisorTextCellRenderer(align = SwingConstants.CENTER,
                valueMk = d => VisorFormat.memory(d.asInstanceOf[Long]))

            case 3 => new VisorTimeStampCellRenderer(
                VisorGuiUtils.xmlElementToString(<span><b>Last Modification</b> {"\u27af"} </span>))

            case 6 => new VisorTextCellRenderer(
                align = SwingConstants.LEFT,
                // Position and length of the search string in the found line.
                highlight = row => {
                    val s = getValueAt(sortableTable.getActualRowAt(row), col).asInstanceOf[VisorLogSearchResult]

                    if (s == null)
                        (-1, -1)
                    else
                        (s.line.toLowerCase.indexOf(searchStr), searchStr.size)
                },
                valueMk = d => d.asInstanceOf[VisorLogSearchResult] match {
                    case null => "n/a"
                    case sr => sr.line
                },
                tipMk = d => d.asInstanceOf[VisorLogSearchResult] match {
                    case null => "n/a"
                    case sr => escape(sr.line)
                },
                isTipEscaped = false)

            case _ => new VisorTextCellRenderer()
        }
    }

    /**
     * @param col Column index.
     * @return Custom comparator or `None` if default comparator should be used.
     */
    override def columnComparator(col: Int): Option[java.util.Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
    }

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 7

    /**
     * Listener for selected nodes changes.
     *
     * @param related Sequence of related subjects.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val tbl = sortableTable
        
        if (tbl != null) {
            val selMdl = tbl.getSelectionModel
            val idx = selMdl.getMinSelectionIndex
            
            curSel = if (idx == -1) null else rows(tbl.getActualRowAt(idx))

            rows = allRows.filter(r => related.contains(r.nid))

            notifyTableDataChanged()

            tbl.clearSelection()

            val i = rows.indexOf(curSel)

            var vi = -1

            if (i == -1) {
                if (rows.size > 0)
                    vi = 0
            }
            else
                vi = tbl.getModel.asInstanceOf[SortableTableModel].getVisualRowAt(i)

            if (vi != -1) {
                selMdl.addSelectionInterval(vi, vi)

                EventQueue.invokeLater(toVisorRunnable(() => tbl.scrollRowToVisible(vi)))
            }
        }
    }

    def totalUpdate(nids: Seq[UUID], rows: Array[VisorLogSearchResult], searchStr: String) {
        assert(EventQueue.isDispatchThread)

        this.searchStr = searchStr.toLowerCase

        val sorted = rows.sortBy(r => nids.indexOf(r.nid))

        if (!allRows.sameElements(sorted)) {
            allRows = sorted

            this.rows = sorted

            notifyTableDataChanged()

            if (rows.size > 0)
                sortableTable.getSelectionModel.addSelectionInterval(0, 0)
        }
    }

    def topUpdate(allNodes: Seq[UUID], selected: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        allRows = allRows.filter(r => allNodes.contains(r.nid))

        rows = allRows.filter(r => selected.contains(r.nid))

        notifyTableDataChanged()

        if (rows.size > 0)
            sortableTable.getSelectionModel.addSelectionInterval(0, 0)
    }
}
