/*
 * Holds log search results for a seven-column Swing table, keeping every result in one array and
 * only those from the selected nodes in another. totalUpdate replaces all results, ordered by
 * node. topUpdate drops results from nodes that left the topology and reapplies the node
 * selection. onNodesSelectionChange refilters and tries to keep the selected result selected. All
 * three assert the event dispatch thread and refresh the table with notifyTableDataChanged, while
 * cell values, tooltips, widths, renderers and comparators are chosen by column index 0 to 6.
 */
package org.renvano.visor.gui.tabs.log

import org.renvano.grid.util.scala.impl
import javax.swing.SwingConstants
import javax.swing.table._
import java.util.{Comparator, UUID}
import com.jidesoft.grid.SortableTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import java.awt.EventQueue
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.VisorFormat
import xml.Utility
import org.renvano.visor.utils.VisorRunnable._

/**
 * Result model.
 */
final private[log] class VisorSearchResultsTableModel extends AbstractTableModel with VisorTableModel
    with VisorNodesSelectionListener {
    /** All search results. */
    private[this] var allRows = Array.empty[VisorLogSearchResult]

    /** Filtered out search results. */
    private[this] var rows = Array.empty[VisorLogSearchResult]

    /** Search string. */
    private[this] var searchStr = ""

    /** Current selection. */
    private[this] var curSel: VisorLogSearchResult = null

    /**
     * Gets log search result by specified table model's row index.
     *
     * @param row Row index in the model.
     */
    def searchResult(row: Int) = {
        // Indexes the filtered rows by model index, so an index outside them throws.
        rows(row)
    }

    /**
     * Gets node ID by specified table model's row index.
     *
     * @param row Row index in the model.
     */
    def nid(row: Int) = {
        rows(row).nid
    }

    /**
     * @param row Row index in the model.
     * @param col Column index in the model.
     * @return Value for given cell.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        // There is no default case, so a column outside 0 to 6 throws a MatchError. Column 6
        // returns the whole result so its renderer can read both the line and the match position.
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

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)
        
        // Node ID text and file path are joined with no separator, so all results from the same
        // file on the same node share one key, whatever their line number.
        row.nid + row.filePath
    }

    /**
     * @return Number of rows.
     */
    @impl def getRowCount(): Int = {
        rows.size
    }

    /**
     * Returns the tool tip for the data element.
     *
     * @param col Column index.
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Node, ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Log File Path Relative To Search Folder</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Log File Size</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Log File Last Modification</b>" + SORT_TOOLTIP
            case 4 => "<html><b>Lines Count</b>" + SORT_TOOLTIP
            // Unlike the first five columns, these two get no sort hint and close the html tag
            // themselves.
            case 5 => "<html><b>Line Number</b></html>"
            case 6 => "<html><b>Line Found</b></html>"
        }
    }

    /** @inheritdoc */
    override def columnWidth(col: Int) = col match {
        case 0 => 90
        case 1 => 200
        case 2 => 65
        case 3 => 120
        case 4 => 80
        case 5 => 80
        // The fixed widths above sum to 635, and the last column gets the remaining width.
        case 6 => remainingColumnWidth(6)
    }

    /**
     * @param col Column index in the model.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node, ID8"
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
     * @return Renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            // Columns 4 and 5 have no case here and fall through to the default text renderer at
            // the end.
            case 0 => new VisorNodeId8CellRenderer

            case 1 => new VisorTextCellRenderer(align = SwingConstants.LEFT, showToolTip = false)

            case 2 => new VisorTextCellRenderer(
                align = SwingConstants.CENTER,
                fmt = (d: Any) => VisorFormat.memory(d.asInstanceOf[Long]),
                showToolTip = false
            )

            case 3 => new VisorTimeStampCellRenderer("<b>Last Modification</b> &#10159; ")

            case 6 => new VisorTextCellRenderer(
                align = SwingConstants.LEFT,
                // Highlights the first occurrence of the search string in the found line.
                highlight = (row: Int) => {
                    // The renderer passes a view row, so it is mapped to the model row before
                    // column 6 is read for the full result.
                    val s = getValueAt(sortableTable.getActualRowAt(row), col).asInstanceOf[VisorLogSearchResult]

                    // Returns the start and length of the match. searchStr was lower-cased in
                    // totalUpdate, so matching ignores case: line "Disk ERROR" with search "error"
                    // gives (5, 5). A line without a match gives -1 as the start.
                    if (s == null)
                        (-1, -1)
                    else
                        (s.line.toLowerCase.indexOf(searchStr), searchStr.size)
                },
                fmt = (d: Any) => {
                    val s = d.asInstanceOf[VisorLogSearchResult]

                    if (s == null) "n/a" else s.line
                },
                htmlFmt = (d: Any) => {
                    val s = d.asInstanceOf[VisorLogSearchResult]

                    // Escaping makes characters such as < and & in a log line display literally
                    // when the cell is rendered as html.
                    if (s == null) "n/a" else Utility.escape(s.line)
                },
                bold = false,
                showToolTip = false
            )

            case _ => new VisorTextCellRenderer(showToolTip = false)
        }
    }

    /**
     * Type-safe comparators for those columns that needs it.
     *
     * @param col Column index in the model.
     * @return Comparator or `None` to use default comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            // Only the node ID column gets its own comparator, and every other column uses the
            // default one.
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }
    }

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = {
        7
    }

    /**
     * Event handler for nodes selection change.
     *
     * @param e Event with selected nodes.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        assert(EventQueue.isDispatchThread)

        val tbl = sortableTable

        if (tbl != null) {
            val selMdl = tbl.getSelectionModel

            val idx = selMdl.getMinSelectionIndex

            // The selected result is captured by mapping the first selected view row to a model
            // row. This must happen before rows is replaced, because the old indices stop being
            // valid afterwards.
            curSel = if (idx == -1) null else rows(tbl.getActualRowAt(idx))

            // The filter keeps the order of allRows, which totalUpdate sorted by node.
            rows = allRows.filter(r => e.nodeIds.contains(r.nid))

            notifyTableDataChanged()

            tbl.clearSelection()

            // The remembered result is looked up by equality in the new rows. If it is gone, the
            // first row is selected when any rows exist.
            val i = rows.indexOf(curSel)

            var vi = -1

            if (i == -1) {
                if (rows.size > 0)
                    vi = 0
            }
            else
                // The selection model works in view rows, so the model index is converted to the
                // sorted visual position.
                vi = tbl.getModel.asInstanceOf[SortableTableModel].getVisualRowAt(i)

            // Select and scroll to the row if any.
            if (vi != -1) {
                selMdl.addSelectionInterval(vi, vi)

                // The scroll is queued with invokeLater, so it runs after the current event
                // handling has finished.
                EventQueue.invokeLater(() => tbl.scrollRowToVisible(vi))
            }
        }
    }

    /**
     * Total update of the model.
     *
     * @param rows All new rows.
     */
    def totalUpdate(nids: Seq[UUID], rows: Array[VisorLogSearchResult], searchStr: String) {
        assert(EventQueue.isDispatchThread)

        this.searchStr = searchStr.toLowerCase

        // Results are ordered by the position of their node in nids, and sortBy is stable, so
        // order within a node is kept. For example, nids (B, A) with results A1, B1, A2 gives B1,
        // A1, A2. A node missing from nids gets -1 and sorts first.
        val sorted = rows.sortBy(r => nids.indexOf(r.nid))

        // Identical results in identical order skip the refresh, which leaves the current
        // selection alone.
        if (!allRows.sameElements(sorted)) {
            allRows = sorted

            // Both arrays now hold all results, so any earlier node filter is dropped until the
            // next selection change.
            this.rows = sorted

            notifyTableDataChanged()

            // Here rows is the parameter, not the field, though both now hold the same elements.
            if (rows.size > 0)
                sortableTable.getSelectionModel.addSelectionInterval(0, 0)
        }
    }

    /**
     * Topology update.
     *
     * @param allNodes All nodes IDs in topology.
     * @param selected Selected nodes IDs.
     */
    def topUpdate(allNodes: Seq[UUID], selected: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        // Results from nodes no longer in the topology are removed permanently. The visible rows
        // are then narrowed to the selected nodes.
        allRows = allRows.filter(r => allNodes.contains(r.nid))

        rows = allRows.filter(r => selected.contains(r.nid))

        // Unlike totalUpdate, this refreshes the table even when nothing changed.
        notifyTableDataChanged()

        if (rows.size > 0)
            sortableTable.getSelectionModel.addSelectionInterval(0, 0)
    }
}
