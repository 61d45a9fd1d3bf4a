package org.renvano.visor.gui.tabs.log

import com.jidesoft.grid.SortableTableModel
import java.awt.EventQueue
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.{VisorGuiUtils, VisorFormat}
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.visor.utils.VisorRunnable._
import scala.xml.Utility

/**
 * Table results model.
 */
final private[log] class VisorSearchResultsTableModel extends AbstractTableModel with VisorTableModel
with VisorNodesSelectionListener {
    private[this] var allRows = Array.empty[VisorLogSearchResult] // Holds data for whole table.
    private[this] var rows = Array.empty[VisorLogSearchResult] // Holds data for rendering.
    
    private[this] var searchStr = ""
    
    /** Currently selected search result. */
    private[this] var curSel: VisorLogSearchResult = null
    
    /**
     * @param row Row in this table model.
     * @return Search result in specified row.
     */
    def searchResult(row: Int) = rows(row)
    
    /**
     * @param row Row in this table model.
     * @return Node ID for specified row.
     */
    def nid(row: Int) = rows(row).nid
    
    @impl def selectionKeyAt(actualRow: Int): String = {
        val r = rows(actualRow)
        
        r.nid + r.filePath
    }
    
    @impl def getRowCount = rows.size
    
    @impl def getColumnCount = 7
    
    @impl def valueAt(row: Int, col: Int) =
        col match {
            case 0 => rows(row).nid
            case 1 => rows(row).filePath
            case 2 => rows(row).fileSize
            case 3 => rows(row).lastModified
            case 4 => rows(row).lineCount
            case 5 => rows(row).lineNumber
            case 6 => rows(row)
        }
    
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer(2, hasTip = false)
            case 2 => new VisorTextCellRenderer(0, textFormatter = d => VisorFormat.memory(d.asInstanceOf[Long]), hasTip = false)
            case 3 => new VisorTimeStampCellRenderer(VisorGuiUtils.xmlElementToString(<span><b>Last Modification</b> {"\u27af"} </span>))
            case 6 =>
                new VisorTextCellRenderer(
                    2,
                    highlight = (row: Int) => {
                        val s = getValueAt(sortableTable.getActualRowAt(row), col).asInstanceOf[VisorLogSearchResult]
                        
                        if (s == null)
                            (-1, -1)
                        else {
                            val line = s.line.toLowerCase
                            
                            (line.indexOf(searchStr), searchStr.size)
                        }
                    },
                    textFormatter = d => {
                        val s = d.asInstanceOf[VisorLogSearchResult]
                        
                        if (s == null) "n/a" else s.line
                    },
                    tipFormatter = d => {
                        val s = d.asInstanceOf[VisorLogSearchResult]
                        
                        if (s == null) "n/a" else Utility.escape(s.line)
                    },
                    leftPadding = false,
                    hasTip = false
                )
            case _ => new VisorTextCellRenderer(hasTip = false)
        }
    
    override def columnComparator(col: Int): Option[Comparator[_]] =
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            case _ => None
        }
    
    override def columnWidth(col: Int) =
        col match {
            case 0 => 90
            case 1 => 200
            case 2 => 65
            case 3 => 120
            case 4 => 80
            case 5 => 80
            case 6 => remainingColumnWidth(6)
        }
    
    override def getColumnName(col: Int) =
        col match {
            case 0 => "Node, ID8"
            case 1 => "Relative File Path"
            case 2 => "File Size"
            case 3 => "Last Modified"
            case 4 => "Lines"
            case 5 => "Line #"
            case 6 => "Line Found"
        }
    
    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Node, ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Log File Path Relative To Search Folder</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => VisorGuiUtils.xmlElementToString(<html><b>Log File Size</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => VisorGuiUtils.xmlElementToString(<html><b>Log File Last Modification</b>{SORT_TOOLTIP_HTML}</html>)
            case 4 => VisorGuiUtils.xmlElementToString(<html><b>Lines Count</b>{SORT_TOOLTIP_HTML}</html>)
            case 5 => VisorGuiUtils.xmlElementToString(<html><b>Line Number</b></html>)
            case 6 => VisorGuiUtils.xmlElementToString(<html><b>Line Found</b></html>)
        }
    
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        assert(EventQueue.isDispatchThread)
        
        val tbl = sortableTable
        
        if (tbl != null) {
            val selMdl = tbl.getSelectionModel
            
            // Save selection.
            val idx = selMdl.getMinSelectionIndex
            
            curSel = if (idx == -1) null else rows(tbl.getActualRowAt(idx))
            
            rows = allRows.filter(r => e.nodeIds.contains(r.nid))
            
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
                
                EventQueue.invokeLater(() => tbl.scrollRowToVisible(vi))
            }
        }
    }
    
    /**
     * Total update.
     *
     * @param nids Sorted node IDs.
     * @param rows New results.
     * @param searchStr Search string.
     */
    def totalUpdate(nids: Seq[UUID], rows: Array[VisorLogSearchResult], searchStr: String) {
        assert(EventQueue.isDispatchThread)
        
        this.searchStr = searchStr.toLowerCase
        
        val sorted = rows.sortBy(r => nids.indexOf(r.nid))
        
        if (!allRows.sameElements(sorted)) {
            // Update all rows.
            allRows = sorted
            
            this.rows = sorted
            
            notifyTableDataChanged()
            
            // Select first row in table.
            if (rows.size > 0)
                sortableTable.getSelectionModel.addSelectionInterval(0, 0)
        }
    }
    
    /**
     * Top panel update.
     *
     * @param allNodes All node IDs.
     * @param selected Selected node IDs.
     */
    def topUpdate(allNodes: Seq[UUID], selected: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)
        
        // Update data.
        allRows = allRows.filter(r => allNodes.contains(r.nid))
        rows = allRows.filter(r => selected.contains(r.nid))
        
        notifyTableDataChanged()
        
        // Select first row in table.
        if (rows.size > 0)
            sortableTable.getSelectionModel.addSelectionInterval(0, 0)
    }
}
