/*
 * Swing table model that lists log search results from several nodes and keeps the table's
 * selection sensible as results and node choices change. It holds two arrays: allRows, every
 * result from the last search still on a node in the topology, and rows, the subset whose node is
 * currently selected and which the table shows. totalUpdate loads new results, topUpdate prunes
 * them to the current topology and node selection, and onChange refilters them when the user picks
 * other nodes. Every column method shares the same index order, 0 to 6, so they must be changed
 * together.
 */
package org.renvano.visor.gui.tabs.log

import java.awt.EventQueue._
import java.util.UUID
import javax.swing.SwingConstants
import javax.swing.table._
import com.jidesoft.grid.SortableTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.nodes._
import org.renvano.visor.gui.pref._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.utils.VisorRunnable._

import scala.xml.Utility

/**
 * Search results table model.
 */
final private[log] class VisorSearchResultsTableModel extends AbstractTableModel with VisorTableModel
    with VisorDynamicTableModel with VisorSortableTableModel with VisorNodesSelectionListener {
    /** All rows. */
    private[this] var allRows = Array.empty[VisorLogSearchResult]

    /** Currently rendered rows. */
    private[this] var rows = Array.empty[VisorLogSearchResult]

    /** Current search string. */
    private[this] var searchStr = ""

    /** Currently selected search result. */
    private[this] var curSel: VisorLogSearchResult = null

    /**
     * Gets search result for given row.
     *
     * @param row Row index.
     * @return Search result for given row.
     */
    def searchResult(row: Int) = rows(row)

    /**
     * Gets node ID from row index.
     * 
     * @param row Row index.
     * @return Node ID for given row.
     */
    def nid(row: Int): UUID = rows(row).nid

    // Output order should be as follows:
    // Node ID8 | log path | size | last modified | lines count | line # | log occurrence
    @impl def getValueAt(row: Int, col: Int): AnyRef =
        // Column 6 returns the whole result rather than its line, because its renderer reads the
        // line for the value, the tooltip and the highlight; numeric fields are boxed to AnyRef.
        col match {
            case 0 => rows(row).nid
            case 1 => rows(row).filePath
            case 2 => rows(row).fileSize.asInstanceOf[AnyRef]
            case 3 => rows(row).lastModified.asInstanceOf[AnyRef]
            case 4 => rows(row).lineCount.asInstanceOf[AnyRef]
            case 5 => rows(row).lineNumber.asInstanceOf[AnyRef]
            case 6 => rows(row)
        }

    @impl def getRowCount: Int = {
        rows.size
    }

    // Order and formats for tooltips should match the ones in 'getValueAt' method.
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node, ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Log File Path Relative To Search Folder</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Log File Size</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Log File Last Modification</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Lines Count</b>" + SORT_TOOLTIP
            case 5 => "<html><b>Line Number</b></html>"
            case 6 => "<html><b>Line Found</b></html>"
        }
    }

    // Order and formats for column width should match the ones in 'getValueAt' method.
    override def columnWidth(col: Int): Int = col match {
        case 0 => 90 // Node ID8.
        case 1 => 200 // Log path.
        case 2 => 65 // Size.
        case 3 => 120 // Last modified.
        case 4 => 80 // Line counts.
        case 5 => 80 // Line number.
        // The last column takes the leftover frame width: the other six columns total 635, so with
        // a frame width of 1200 this gives 1200 - 635 - 25 = 540, returned negated as -540.
        case 6 => -(VisorPreferences.getMainFrameSize.width - (0 /: (0 to 5))(_ + columnWidth(_)) - 25) // Line content.
    }

    // Column names should match the ones in 'getValueAt' method.
    override def getColumnName(col: Int): String = col match {
        case 0 => "Node, ID8"
        case 1 => "Relative File Path"
        case 2 => "File Size"
        case 3 => "Last Modified"
        case 4 => "Lines"
        case 5 => "Line #"
        case 6 => "Line Found"
    }

    // Column renderers should match the ones in 'getValueAt' method.
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer(SwingConstants.LEFT, isStyled = false)
        case 2 => new VisorTextCellRenderer(
            SwingConstants.CENTER,
            valueMk = (d: AnyRef) => VisorFormat.kbMbGb(d.asInstanceOf[Long]),
            isStyled = false
        )
        case 3 => new VisorTimeStampCellRenderer("<b>Last Modification</b> &#10159; ")
        case 6 => new VisorTextCellRenderer(
            SwingConstants.LEFT,
            // Cell value.
            valueMk = (d: AnyRef) => {
                val s = d.asInstanceOf[VisorLogSearchResult]

                if (s != null) s.line else "n/a"
            },
            // Escaped tooltip.
            tipMk = (d: AnyRef) => {
                val s = d.asInstanceOf[VisorLogSearchResult]

                if (s != null) Utility.escape(s.line) else "n/a"
            },
            isTipEscaped = false,
            isStyled = false,
            // Highlights the occurrence of the search string in the found line.
            highlight = (row: Int) => {
                // The renderer passes a visual row, which is mapped to the model row first because
                // the table may be sorted differently from rows.
                val s = getValueAt(sortableTable.getActualRowAt(row), col).asInstanceOf[VisorLogSearchResult]

                // The pair is (start, length) of the match; searchStr is already lower case, so
                // the match ignores case, e.g. line "Error at X" and search "at" gives (6, 2), and
                // a miss gives a start of -1.
                if (s == null) (-1, -1) else (s.line.toLowerCase.indexOf(searchStr), searchStr.size)
            }
        )
        // Columns 4 and 5 fall through to this plain text renderer.
        case _ => new VisorTextCellRenderer(isStyled = false)
    }

    @impl def getColumnCount = 7

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def onChange(e: VisorNodesSelectionEvent) {
        assert(isEventDispatchThread)

        val tbl = sortableTable

        if (tbl != null) {
            val selMdl = tbl.getSelectionModel

            val idx = selMdl.getMinSelectionIndex

            // The selected result is captured as an object before rows is replaced, since its
            // index will not be valid after filtering.
            curSel = if (idx == -1) null else rows(tbl.getActualRowAt(idx))

            rows = allRows.filter(r => e.nodeIds.contains(r.nid))

            fireTableDataChanged()

            selMdl.clearSelection()

            // If the old selection survived the filter, its new model index is mapped back to a
            // visual row; otherwise the first row is selected when any rows remain.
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

                // Scrolling is deferred with invokeLater so that it runs after the current event
                // handling has finished.
                invokeLater(() => tbl.scrollRowToVisible(vi))
            }
        }
    }

    @impl def removeListeners() {
        // No-op.
    }

    /**
     * Updates this model with search results.
     */
    def totalUpdate(nids: Seq[UUID], rows: Array[VisorLogSearchResult], searchStr: String) {
        assert(isEventDispatchThread)

        this.searchStr = searchStr.toLowerCase

        // Results are grouped by the position of their node in nids; sortBy is stable, so order
        // within one node is kept, and nodes missing from nids get index -1 and sort first.
        val sorted = rows.sortBy(r => nids.indexOf(r.nid))

        // When the results are unchanged, rows and the selection are left as they are, so the
        // current node filter survives; searchStr is still updated above.
        if (!allRows.sameElements(sorted)) {
            allRows = sorted

            // New results replace rows in full, without the node filter that onChange applies.
            this.rows = sorted

            fireTableDataChanged()

            if (this.rows.size > 0)
                sortableTable.getSelectionModel.addSelectionInterval(0, 0)
        }
    }

    /**
     * Updates this model with new topology and node selection.
     */
    def topUpdate(allNodes: Seq[UUID], selected: Seq[UUID]) {
        assert(isEventDispatchThread)

        // Results from nodes that have left the topology are dropped for good, then rows is
        // rebuilt from the selected nodes and the first row is selected.
        allRows = allRows.filter(r => allNodes.contains(r.nid))

        rows = allRows.filter(r => selected.contains(r.nid))

        fireTableDataChanged()

        if (rows.size > 0)
            sortableTable.getSelectionModel.addSelectionInterval(0, 0)
    }
}
