package org.renvano.visor.gui.common.table

import java.awt.{Dimension, KeyboardFocusManager}
import java.awt.event._

import org.renvano.visor.gui.common.renderers.VisorRenderer

import scala.collection.JavaConversions._
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import javax.swing.table.{JTableHeader, TableColumn, TableModel}
import com.jidesoft.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorPopupMenuEnabled, VisorMenuItem}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils.VisorDebug

/**
 * Visor table.
 */
class VisorTable(
    // Table model.
    protected[this] val mdl: VisorTableModel,

    // Uses for debugging purpose.
    debug: Boolean = false,

    // Minimal number of rows in visible area.
    minRows: Int = 5) extends
    SortableTable(mdl) with ValueConverter with VisorPopupMenuEnabled {
    mdl.sortableTable = this

    /**
     * Sorts through the model's own column comparators.
     */
    override protected def createSortableTableModel(model: TableModel): SortableTableModel =
        new VisorSortableTableModel(mdl)

    /**
     * @return Whether the table is active: its selection is painted in the active colors.
     */
    def active: Boolean = isEnabled

    @volatile var doubleClickOrEnter: () => Unit = () => {}

    /**
     * Sets the actions that a double click or Enter on a row runs: the first given, enabled one.
     *
     * @param acts Actions, `null` for none.
     */
    def setDoubleClickAndEnterActions(acts: VisorAction*) {
        doubleClickOrEnter = () => acts.find(a => a != null && a.isEnabled).foreach(_.actionPerformed(null))
    }

    /**
     * Allows selecting one row only.
     */
    def singleSelection() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    }

    /**
     * Selects a row and scrolls to it.
     *
     * @param row Row to select.
     */
    def selectRow(row: Int) {
        if (row >= 0 && row < getRowCount) {
            setRowSelectionInterval(row, row)

            scrollRowToVisible(row)
        }
    }

    /**
     * Sorts rows by a column, ascending.
     *
     * @param col Column to sort by.
     */
    def sortColumn(col: Int) {
        sortableModel.sortColumn(col)
    }

    /**
     * Adds a listener of row selection changes.
     *
     * @param f Listener.
     */
    def addSelectionListener(f: ListSelectionEvent => Unit) {
        getSelectionModel.addListSelectionListener(new ListSelectionListener {
            @impl def valueChanged(e: ListSelectionEvent) {
                f(e)
            }
        })
    }

    /**
     * Export action.
     */
    val exportAction = VisorAction(
        name = "Export",
        tooltip = <html><b>Export</b> Entire Table To CSV Format</html>,
        icon = "export",
        hideActionText = true,
        body = _ => exportToCsv()
    )

    /**
     * Select all action.
     */
    val selectAllAction = VisorAction(
        name = "Select All",
        tooltip = <html><b>Select</b> All Rows</html>,
        icon = "table_up",
        hideActionText = true,
        body = _ => selectAll()
    )

    /**
     * Deselect all action.
     */
    val selectNoneAction = VisorAction(
        name = "Deselect",
        tooltip = <html><b>Deselect</b> All Rows</html>,
        icon = "table_down",
        hideActionText = true,
        body = _ => clearSelection()
    )

    /**
     * Copy action.
     */
    val copyRowsAction = VisorAction(
        name = "Copy",
        tooltip = <html><b>Copy</b> Selected Rows To Clipboard</html>,
        icon = "clipboard_add",
        hideActionText = true,
        body = _ => copySelectedRows()
    )

    /** Visor table popup menu actions. */
    override val popupActions = Seq(selectAllAction, selectNoneAction, null, copyRowsAction, exportAction)

    /**
     * @param selectionMode Selection model to set.
     */
    override def setSelectionMode(selectionMode: Int) {
        super.setSelectionMode(selectionMode)

        copyRowsAction.putValue(
            Action.SHORT_DESCRIPTION,
            <html>
                <b>Copy</b> Selected {if (selectionMode == ListSelectionModel.SINGLE_SELECTION) "Row" else "Rows"}  To Clipboard
            </html>.toString())
    }

    @impl def convert(tbl: JTable, data: AnyRef, row: Int, col: Int): AnyRef = {
        val render = mdl.cellRenderer(getColumnModel.getColumn(col).getModelIndex)

        if (data == null) "n/a"
        else render match {
            case visorRender: VisorRenderer => visorRender.toString(data)

            case _ => data.toString
        }
    }

    setFillsViewportHeight(true)

    setGridColor(VisorTheme.TABLE_GRID_COLOR)

    setUseLnfDefaultSortIcon(false)
    setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN)
    setLoadSelectionOnTableDataChanged(false)

    // Add model change listener to update controls state.
    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) {
            updateActions()
        }
    })

    // Handle double-click.
    addMouseListener(new MouseAdapter() {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 2 && !evt.isConsumed && getSelectedRow >= 0
                && evt.getButton == MouseEvent.BUTTON1) {
                doubleClickOrEnter()
            }
        }
    })

    // Setting Tab and Shift-Tab as Traversal keys
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, VisorTable.FORWARD_TRAVERSAL_KEYS)
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, VisorTable.BACKWARD_TRAVERSAL_KEYS)

    // Handle ENTER.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(getKeyStroke(KeyEvent.VK_ENTER), "Enter")

    getActionMap.put("Enter", new AbstractAction {
        @impl def actionPerformed(ae: ActionEvent) {
            doubleClickOrEnter()
        }
    })

    // Right-click popup menu for table column header.
    getTableHeader.addMouseListener(new MouseAdapter() {
        /**
         * Show popup if needed.
         *
         * @param e Mouse event.
         */
        private def showPopup(e: MouseEvent) {
            val tblHdr = e.getSource.asInstanceOf[JTableHeader]
            val colMdl = tblHdr.getColumnModel
            val col = colMdl.getColumnIndexAtX(e.getPoint.x)

            val copyCellsAct = VisorAction(
                name = "Copy Selected Values",
                tooltip = <html><b>Copy</b> Cells Selected In This Column To Clipboard</html>,
                icon = "clipboard_add",
                body = _ => {
                    val selMdl = getSelectionModel
                    val cnt = getRowCount
                    val selCnt = getSelectedRows.length
                    val lastSel = if (selCnt == 0) cnt - 1 else selCnt - 1

                    val sb = new StringBuilder()

                    var j = 0

                    val render = mdl.cellRenderer(colMdl.getColumn(col).getModelIndex)

                    for (i <- 0 until cnt)
                        if (selCnt == 0 || selMdl.isSelectedIndex(i)) {
                            val v = getValueAt(i, col)

                            val s = if (v == null) "n/a" else {
                                render match {
                                    case render: VisorRenderer => render.toString(v)
                                    case _ => v.toString
                                }
                            }

                            sb.append(s)

                            if (j != lastSel) sb.append(',').append(' ')

                            j = j + 1
                        }

                    copyToClipboard(sb.mkString)
                }
            )

            copyCellsAct.setEnabled(getRowCount > 0)

            if (sortableModel.isColumnSortable(col)) {
                val items = sortableModel.getPopupMenuItems(col)

                items(0).setIcon(VisorTable.SORT_ASC_ICON)
                items(1).setIcon(VisorTable.SORT_DESC_ICON)

                val m = populatePopup(new JPopupMenu, items)

                m.addSeparator()

                m.add(new VisorMenuItem(copyCellsAct))

                m.show(tblHdr, e.getPoint.x, e.getPoint.y)
            }
            else {
                val m = new JPopupMenu

                m.add(new VisorMenuItem(copyCellsAct))

                m.show(tblHdr, e.getPoint.x, e.getPoint.y)
            }
        }

        override def mousePressed(e: MouseEvent) {
            if (e.isPopupTrigger) showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            if (e.isPopupTrigger) showPopup(e)
        }
    })

    setTransferHandler(new ContextSensitiveTableTransferHandler() {
        override protected def convertElementToString(tbl: JTable, row: Int, col: Int, data: AnyRef) =
            convert(tbl, data, row, col).toString
    })

    setRowHeight(mdl.rowHeight)
    setHeaderHeight(mdl.headerHeight)

    val dim: Dimension = getPreferredSize

    // Minimal height.
    dim.height = mdl.rowHeight * minRows

    setPreferredScrollableViewportSize(dim)

    val sm = sortableModel

    val cm = getColumnModel

    for (i <- 0 until cm.getColumnCount) {
        val col = cm.getColumn(i)

        sm.setColumnSortable(i, mdl.isColumnSortable(i))

        cm.getColumn(i).setResizable(mdl.isColumnResizable(i))
        col.setCellRenderer(mdl.cellRenderer(i))

        // Set column width.
        mdl.columnWidth(i) match {
            case 0 ⇒ TableUtils.autoResizeColumn(VisorTable.this, i, true, true)
            case w if w < 0 ⇒
                col.setPreferredWidth(-w)
                col.setWidth(-w)
            case w if w > 0 ⇒
                col.setPreferredWidth(w)
                col.setWidth(w)
        }
    }

    updateActions()

    // If debug mode - add listener that shows column widths by pressing SPACE.
    if (VisorDebug.DEBUG) {
        println("Hit 'space' inside debugging table to see current columns widths.\n")

        addKeyListener(new KeyAdapter {
            override def keyTyped(evt: KeyEvent) {
                if (evt.getKeyChar == ' ') {
                    cm.getColumns.foreach((c: TableColumn) => {
                        println(c.getHeaderValue.toString + ": " + c.getWidth + "px")
                    })

                    println("-----------")
                }
            }
        })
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

    /**
     * Sets custom header height.
     *
     * @param h Header height.
     */
    def setHeaderHeight(h: Int) {
        val dim = getTableHeader.getPreferredSize

        dim.height = h

        getTableHeader.setPreferredSize(dim)
    }

    /**
     * Export table to CSV format.
     */
    def exportToCsv() {
        val fc = fileChooser("Export Table", JFileChooser.SAVE_DIALOG, None, CSV_FILES_FILTER, Some("export"))

        if (fc.showDialog(getTopLevelAncestor, "Export") == JFileChooser.APPROVE_OPTION) {
            val p = addCsvExtension(fc.getSelectedFile.getAbsolutePath)

            try {
                if (!CsvTableUtils.`export`(VisorTable.this, p, true, VisorTable.this)) {
                    VisorMessageBox.wtf(
                        VisorTable.this,
                        <span><b>Export to CSV format failed.</b><br/>
                    Check if 'poi.jar' is in the classpath.</span>
                    )
                }
            }
            catch {
                case e: Exception => {
                    val msg = "Export to CSV format failed."

                    VisorMessageBox.omg(VisorTable.this, msg, e)
                }
            }
        }
    }

    /**
     * Sets visible rows in table which differs from visible rows depending on current font size.
     *
     * @param cnt Visible row count in table.
     */
    final def setVisibleRowCount(cnt: Int) {
        val h = getRowHeight

        setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize.width, cnt * h))
    }

    /**
     * Appends ".csv" to the path if it has no extension.
     *
     * @param p File path.
     */
    private[this] def addCsvExtension(p: String) = {
        assert(p != null)

        if (new java.io.File(p).getName.indexOf('.') == -1) p + ".csv" else p
    }

    /** Action to copy selected rows into clipboard. */
    private[this] def copySelectedRows() {
        val selMdl = getSelectionModel
        val cnt = getRowCount
        val colCnt = getColumnCount
        val selCnt = getSelectedRows.length
        val lastSel = if (selCnt == 0) cnt - 1 else selCnt - 1

        val sb = new StringBuilder

        var j = 0

        for (i <- 0 until cnt)
            if (selCnt == 0 || selMdl.isSelectedIndex(i)) {
                for (col <- 0 until colCnt) {
                    val v = getValueAt(i, col)

                    sb.append(convert(VisorTable.this, v, i, col))

                    if (col != colCnt - 1) sb.append('\t')
                }

                if (j != lastSel) sb.append('\n')

                j = j + 1
            }

        copyToClipboard(sb.mkString)
    }

    /**
     * @return Sortable table model.
     */
    def sortableModel() = getModel.asInstanceOf[SortableTableModel]

    /**
     * Saves selection.
     *
     * @param selKey Selection key function.
     *
     * @tparam T Selection key type.
     */
    def saveSelection[T](selKey: (SortableTableModel, Int) => T): Seq[T] = {
        val selMdl = getSelectionModel

        if (selMdl.isSelectionEmpty)
            Seq.empty
        else {
            val tblMdl = getModel.asInstanceOf[SortableTableModel]

            for (row <- 0 until tblMdl.getRowCount if selMdl.isSelectedIndex(row)) yield selKey(tblMdl, row)
        }
    }

    /**
     * Restore selection.
     *
     * @param sel Saved selection.
     * @param selKey Selection key function.
     * @param scroll Whether or not to scroll to selection.
     *
     * @tparam T Selection key type.
     */
    def restoreSelection[T](
        sel: Seq[T],
        selKey: (SortableTableModel, Int) => T,
        scroll: Boolean = true) {
        if (sel.nonEmpty) {
            val selMdl = getSelectionModel
            val tblMdl = getModel.asInstanceOf[SortableTableModel]

            selMdl.setValueIsAdjusting(true)

            try {
                selMdl.clearSelection()

                for (v <- 0 until tblMdl.getRowCount)
                    if (sel.contains(selKey(tblMdl, v))) selMdl.addSelectionInterval(v, v)
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }

            if (scroll) scrollRowToVisible(selMdl.getMinSelectionIndex)
        }
    }

    override def doLayout() {
        if (mdl.mainColumn >= 0) {
            val w = getWidth

            // Nothing is laid out while the table has no width.
            if (w > 0) {
                if (tableHeader != null && tableHeader.getResizingColumn == null) {
                    val tcm = getColumnModel
                    val delta = w - tcm.getTotalColumnWidth
                    val col = tcm.getColumn(mdl.mainColumn)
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
        else
            super.doLayout()
    }
}

/**
 * Companion object.
 */
object VisorTable extends Serializable {
    /**
     * Creates a table over a model.
     *
     * @param mdl Table model.
     * @param name Optional component name of the table.
     * @return New table.
     */
    def apply(mdl: VisorTableModel, name: String = null): VisorTable = {
        val tbl = new VisorTable(mdl)

        if (name != null)
            tbl.setName(name)

        tbl
    }

    /** Sort ascending icon. */
    final val SORT_ASC_ICON = VisorImages.icon16("sort_ascending")

    /** Sort descending icon. */
    final val SORT_DESC_ICON = VisorImages.icon16("sort_descending")

    /** Tab as forward traversal key. */
    final val FORWARD_TRAVERSAL_KEYS = Set(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0))

    /** Shift-Tab as backward traversal key. */
    final val BACKWARD_TRAVERSAL_KEYS = Set(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK))

    /**
     * Creates table for given model.
     *
     * @param mdl Table model.
     */
    def apply(mdl: VisorTableModel) = new VisorTable(mdl)
}
