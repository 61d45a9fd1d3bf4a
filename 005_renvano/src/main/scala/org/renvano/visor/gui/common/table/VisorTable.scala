package org.renvano.visor.gui.common.table

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorPopupMenuEnabled
import org.renvano.visor.gui.common.renderers.VisorRenderer

import java.awt.event._
import java.awt.{Dimension, KeyboardFocusManager}
import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing._
import javax.swing.table._

import org.renvano.visor.gui.common._
import com.jidesoft.grid._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.VisorDebug

import scala.collection.JavaConversions._

/**
 * Table icons, traversal keys and column size constants.
 */
object VisorTable {
    /** */
    final val SORT_ASC_ICON = VisorImages.icon16("sort_ascending")

    /** */
    final val SORT_DESC_ICON = VisorImages.icon16("sort_descending")

    /** Default focus forward traversal keys. */
    final val FORWARD_TRAVERSAL_KEYS = Set(getKeyStroke(KeyEvent.VK_TAB, 0))

    /** Default focus backward traversal keys. */
    final val BACKWARD_TRAVERSAL_KEYS = Set(getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK))

    /** Sort marker width (in pixels). */
    final val RESIZE_SORT_MARKER_WIDTH = 15

    /** Resize content width delta (in pixels). */
    final val RESIZE_CONTENT_WIDTH = 10
}

/**
 * Visor table implementation.
 *
 * @param mdl Visor table model implementation.
 * @param minRows Number of rows used for preferred viewport height.
 */
class VisorTable(
    protected val mdl: VisorTableModel,
    minRows: Int = 5) extends SortableTable(mdl)
        with ValueConverter with VisorPopupMenuEnabled {
    assert(mdl != null)

    mdl.sortableTable = this

    /** Handler for double click or enter. */
    @volatile var doubleClickOrEnter: () => Unit = () => {}

    /** */
    val exportAction = VisorAction("Export",
        <html><b>Export</b> Entire Table To CSV Format</html>,
        "export",
        act = (evt: ActionEvent) => exportToCsv(),
        enabled = true
    )

    /** */
    val selectAllAction = VisorAction("Select All",
        <html><b>Select</b> All Rows</html>,
        "table_up",
        act = (evt: ActionEvent) => selectAll(),
        enabled = true
    )

    /** */
    val selectNoneAction = VisorAction("Deselect",
        <html><b>Deselect</b> All Rows</html>,
        "table_down",
        act = (evt: ActionEvent) => clearSelection(),
        enabled = true
    )

    /** */
    val copyRowsAction = VisorAction("Copy",
        <html><b>Copy</b> Selected Rows To Clipboard</html>,
        "clipboard_add",
        act = (evt: ActionEvent) => copySelectedRows(),
        enabled = true
    )

    /** Table popup menu actions. */
    override val popupActions = Seq(selectAllAction, selectNoneAction, null, copyRowsAction, exportAction)

    setFillsViewportHeight(true)

    // Convert cells to strings on data transfer.
    setTransferHandler(new ContextSensitiveTableTransferHandler() {
        override def convertElementToString(tbl: JTable, row: Int, col: Int, data: AnyRef): String =
            convert(tbl, data, row, col).toString
    })

    // Set default grid color.
    // ----------------------------
    setGridColor(VisorTheme.TABLE_GRID_COLOR)

    // Set defaults.
    // -------------
    setRowHeight(mdl.rowHeight)
    setHeaderHeight(mdl.headerHeight)
    setUseLnfDefaultSortIcon(false)
    setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN)
    setLoadSelectionOnTableDataChanged(false)

    // Set preferred size.
    // -------------------
    val dim = getPreferredSize

    dim.height = mdl.rowHeight * minRows

    setPreferredScrollableViewportSize(dim)

    val sm = sortableModel
    val cm = getColumnModel

    // Change actions enabled state based on table model listener.
    // -----------------------------------------------------------
    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) {
            updateActions()
        }
    })

    // Add default mouse listener for table rows.
    // ------------------------------------------
    addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 2 && !evt.isConsumed &&
                getSelectedRow >= 0 && evt.getButton == MouseEvent.BUTTON1) {
                doubleClickOrEnter()
            }
        }
    })

    // Set default focus traversal keys.
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, VisorTable.FORWARD_TRAVERSAL_KEYS)
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, VisorTable.BACKWARD_TRAVERSAL_KEYS)

    // Set default Enter action.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(VisorGuiUtils.getKeyStroke(KeyEvent.VK_ENTER), "Enter")

    getActionMap.put("Enter", new AbstractAction {
        @impl def actionPerformed(ae: ActionEvent) {
            doubleClickOrEnter()
        }
    })

    // Register popup listener with table header.
    // ------------------------------------------
    getTableHeader.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            if (e.isPopupTrigger)
                showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            if (e.isPopupTrigger)
                showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            val tblHdr = e.getSource.asInstanceOf[JTableHeader]
            val colMdl = tblHdr.getColumnModel
            val col = colMdl.getColumnIndexAtX(e.getPoint.x)

            val copyCellsAct = VisorAction(
                "Copy Selected Values",
                <html><b>Copy</b> Cells Selected In This Column To Clipboard</html>,
                "clipboard_add",
                act = (evt: ActionEvent) => {
                    val selMdl = getSelectionModel
                    val cnt = getRowCount
                    val selCnt = getSelectedRows.length
                    val lastSel = if (selCnt == 0) cnt - 1 else selCnt - 1

                    val sb = new StringBuilder()

                    var j = 0

                    val render = mdl.cellRenderer(colMdl.getColumn(col).getModelIndex)

                    for (i <- 0 until cnt if selCnt == 0 || selMdl.isSelectedIndex(i)) {
                        val v = getValueAt(i, col)

                        val s = if (v == null) "n/a" else render match {
                            case vr: VisorRenderer => vr.toString(v)
                            case _ => v.toString
                        }

                        sb.append(s)

                        if (j != lastSel) sb.append(", ")

                        j += 1
                    }

                    VisorGuiUtils.copyToClipboard(sb.mkString)
                })

            copyCellsAct.setEnabled(getRowCount > 0)

            if (sortableModel.isColumnSortable(col)) {
                val items = sortableModel.getPopupMenuItems(col)

                items(0).setIcon(VisorTable.SORT_ASC_ICON)
                items(1).setIcon(VisorTable.SORT_DESC_ICON)

                val m = VisorGuiUtils.populatePopup(new JPopupMenu, items)

                m.addSeparator()
                m.add(new VisorMenuItem(copyCellsAct))
                m.show(tblHdr, e.getPoint.x, e.getPoint.y)
            }
            else {
                val m = new JPopupMenu()

                m.add(new VisorMenuItem(copyCellsAct))
                m.show(tblHdr, e.getPoint.x, e.getPoint.y)
            }
        }
    })

    override def setSelectionMode(selectionMode: Int) {
        super.setSelectionMode(selectionMode)

        copyRowsAction.putValue(
            Action.SHORT_DESCRIPTION,
            <html>
                <b>Copy</b> Selected {if (selectionMode == ListSelectionModel.SINGLE_SELECTION) "Row" else "Rows"}  To Clipboard
            </html>.toString()
        )
    }

    /**
     * Creates sortable model with column comparators from table model.
     */
    override def createSortableTableModel(model: TableModel): VisorSortableTableModel = {
        val stm = new VisorSortableTableModel(model)

        // Register comparators.
        for (col <- 0 until mdl.getColumnCount; cmp = mdl.columnComparator(col) if cmp.isDefined)
            stm.registerColumnComparator(col, cmp.get)

        stm
    }

    /**
      * {@inheritDoc}
      */
    @impl def convert(tbl: JTable, data: AnyRef, row: Int, col: Int): AnyRef =  {
        val render = mdl.cellRenderer(getColumnModel.getColumn(col).getModelIndex)

        if (data == null) "n/a" else render match {
            case r: VisorRenderer => r.toString(data)
            case _ => data.toString
        }
    }

    /**
     * Updates actions state.
     */
    protected def updateActions() {
        val notEmpty = mdl.getRowCount > 0

        selectAllAction.setEnabled(notEmpty)
        selectNoneAction.setEnabled(notEmpty)
        exportAction.setEnabled(notEmpty)
        copyRowsAction.setEnabled(notEmpty)
    }

    def setHeaderHeight (h: Int) {
        val dim = getTableHeader.getPreferredSize

        dim.height = h

        getTableHeader.setPreferredSize(dim)
    }

    /**
     * Asks user to select file and exports table to CSV file.
     */
    def exportToCsv() {
        val fc = VisorGuiUtils.fileChooser("Export Table", JFileChooser.SAVE_DIALOG, None,
            VisorGuiUtils.CSV_FILES_FILTER, Some("export"))

        if (fc.showDialog(getTopLevelAncestor, "Export") == JFileChooser.APPROVE_OPTION) {
            val p = addCsvExtension(fc.getSelectedFile.getAbsolutePath)

            try {
                if (!CsvTableUtils.`export`(this, p, true, this))
                    VisorMessageBox.wtf(this,
                        <span><b>Export to CSV format failed.</b><br/>
                    Check if 'poi.jar' is in the classpath.</span>)
            }
            catch {
                case e: Exception =>
                    val msg = "Export to CSV format failed."

                    VisorMessageBox.omg(this, msg, e)
            }
        }
    }

    /**
     * Sets new visible row count for table.
     *
     * @param cnt Row count to display.
     */
    final def setVisibleRowCount(cnt: Int) {
        val h = getRowHeight

        setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize.width, cnt * h))
    }

    /**
     * Appends `.csv` extension to path without extension.
     *
     * @param p File path.
     * @return File path with extension.
     */
    private[this] def addCsvExtension(p: String): String = {
        assert(p != null)

        if (new java.io.File(p).getName.indexOf('.') == -1) p + ".csv" else p
    }

    /**
     * Copy selected rows to clipboard in TSV format.
     */
    private[this] def copySelectedRows() {
        val selMdl = getSelectionModel
        val cnt = getRowCount
        val colCnt = getColumnCount
        val selCnt = getSelectedRows.length
        val lastSel = if (selCnt == 0) cnt - 1 else selCnt - 1

        val sb = new StringBuilder(512)

        var j = 0

        for (row <- 0 until cnt if selCnt == 0 || selMdl.isSelectedIndex(row)) {
            for (col <- 0 until colCnt) {
                val v = getValueAt(row, col)

                sb.append(convert(this, v, row, col))

                if (col != colCnt - 1) sb.append('\t')
            }

            if (j != lastSel) sb.append('\n')

            j += 1
        }

        VisorGuiUtils.copyToClipboard(sb.mkString)
    }

    /**
     * Gets sortable table model for this table implementation.
     *
     * @return Sortable table model.
     */
    def sortableModel = getModel.asInstanceOf[SortableTableModel]

    /**
     * Save selected key
     *
     * @param selKey Selected key function.
     */
    def saveSelection[T](selKey: (SortableTableModel, Int) => T): Seq[T] = {
        val selMdl = getSelectionModel

        // Save selection.
        if (!selMdl.isSelectionEmpty) {
            val tblMdl = getModel.asInstanceOf[SortableTableModel]

            for (row <- 0 until tblMdl.getRowCount if selMdl.isSelectedIndex(row)) yield selKey(tblMdl, row)
        }
        else
            Seq.empty
    }

    /**
     * Restore selected key
     *
     * @param sel Previously selected keys.
     * @param selKey Selected key function.
     * @param scroll `True` to scroll otherwise `false`.
     */
    def restoreSelection[T](sel: Seq[T], selKey: (SortableTableModel, Int) => T, scroll: Boolean = true) {
        if (sel.nonEmpty) {
            val selMdl = getSelectionModel
            val tblMdl = getModel.asInstanceOf[SortableTableModel]

            selMdl.setValueIsAdjusting(true)

            try {
                selMdl.clearSelection()

                for (row <- 0 until tblMdl.getRowCount if sel.contains(selKey(tblMdl, row)))
                    selMdl.addSelectionInterval(row, row)
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }

            if (scroll)
                scrollRowToVisible(selMdl.getMinSelectionIndex)
        }
    }

    /** Setup automatically fills last column and allow horizontal scrolling when needed. */
    override def doLayout() {
        // If main column is not defined - use default behaviour.
        if (mdl.mainColumn < 0)
            super.doLayout()
        else {
            val w = getWidth

            if (w > 0) {
                if (tableHeader != null && tableHeader.getResizingColumn == null) {
                    val tcm = getColumnModel
                    val delta = w - tcm.getTotalColumnWidth
                    val col = tcm.getColumn(mdl.mainColumn)

                    // Number of columns may not have changed or columns may have been
                    // added or deleted before a repaint occurred or column may have shrunk
                    // to negative size.
                    val cw = col.getPreferredWidth + delta

                    if (cw > 0) {
                        col.setPreferredWidth(col.getPreferredWidth + delta)
                        col.setWidth(col.getPreferredWidth)
                    }
                    else
                        super.doLayout()
                }
                else
                    super.doLayout()
            }
        }
    }

    for (i <- 0 until cm.getColumnCount) {
        val col = cm.getColumn(i)

        sm.setColumnSortable(i, mdl.isColumnSortable(i))
        
        cm.getColumn(i).setResizable(mdl.isColumnResizable(i))

        // By default use renderer from model implementation.
        col.setCellRenderer(mdl.cellRenderer(i))

        // Calculate size required to contain column header.
        def columnHeaderWidth(c: Int): Int =
            getTableHeader.getDefaultRenderer.getTableCellRendererComponent(
                VisorTable.this, mdl.getColumnName(c), false, false, -1, c).getPreferredSize.width +
                VisorTable.RESIZE_SORT_MARKER_WIDTH + VisorTable.RESIZE_CONTENT_WIDTH

        val columnWidth = mdl.columnWidth(i)

        // Resizable column most suitable for content.
        if (columnWidth == 0)
            TableUtils.autoResizeColumn(this, i, true, true)
        else {
            // Use column width from model.
            col.setMinWidth(columnHeaderWidth(i))
            col.setPreferredWidth(math.abs(columnWidth))
            col.setWidth(math.abs(columnWidth))
        }
    }

    // Finally, update actions state.
    updateActions()

    if (VisorDebug.DEBUG) {
        println("Hit 'space' inside debugging table to see current columns widths.\n")

        // Add debugging listener to see actual columns widths.
        addKeyListener(new KeyAdapter {
            override def keyTyped(evt: KeyEvent) {
                if (evt.getKeyChar == ' ') {
                    cm.getColumns foreach ((c: TableColumn) => {
                        println(c.getHeaderValue.toString + ": " + c.getWidth + "px")
                    })

                    println("-----------")
                }
            }
        })
    }
}
