package org.renvano.visor.gui.tabs.compute

import java.awt.Window
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel
import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Cancel tasks sessions dialog.
 *
 * Note that this dialog *returns* `true` if cancel button was pressed.
 */
class VisorTasksSessionsCancelDialog(
    private[this] val win: Window,
    private[this] val sessions: Seq[VisorTaskSessionRow]) extends VisorDialog(win) {
    assert(sessions != null)

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Closes</b> Tasks Sessions Cancellation Dialog</html>))

    private var confirm = false

    private[this] val cancelAct = VisorAction(
        "Cancel",
        VisorGuiUtils.xmlElementToString(<html><b>Cancel</b> Selected Tasks Sessions</html>),
        "bullet_square_glass_red"
    )(_ => {
        confirm = true

        close()
    })

    /** Tasks sessions table model. */
    private val mdl = new AbstractTableModel with VisorTableModel {
        @impl override def getColumnCount = 4

        /**
         * Gets tooltip for table header.
         *
         * @param col Column index in model.
         * @return Tooltip to show for given column.
         */
        @impl def getToolTipText(col: Int) = col match {
            case 0 => VisorGuiUtils.xmlElementToString(<html><b>Session ID</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => VisorGuiUtils.xmlElementToString(<html><b>Task Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => VisorGuiUtils.xmlElementToString(<html><b>Originating Node ID</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => VisorGuiUtils.xmlElementToString(<html><b>Start Timestamp</b>{SORT_TOOLTIP_HTML}</html>)
        }
    
        /**
         * Gets column width.
         *
         * @param col Column index in model.
         * @return Column width.
         */
        def columnWidth(col: Int) = col match {
            case 0 => 100
            case 1 => 150
            case 2 => 90
            case 3 => 140
        }
    
        /**
         * Defines column header name.
         *
         * @param col Column index in model.
         * @return Column name string.
         */
        override def getColumnName(col: Int) = col match {
            case 0 => "Sessions ID"
            case 1 => "Task Name"
            case 2 => "Sender ID"
            case 3 => "Start Time"
        }
    
        /**
         * Gets renderer for given column index.
         *
         * @param col Column index in model.
         * @return Renderer associated with given column index.
         */
        @impl def cellRenderer(col: Int) = col match {
            case 0 => new VisorGridUuid8CellRenderer
            case 1 => new VisorTaskSessionNameCellRenderer()
            case 2 => new VisorNodeId8CellRenderer()
            case 3 => new VisorTimeStampCellRenderer(VisorGuiUtils.xmlElementToString(<span><b>Start Timestamp</b> {"\u27af"} </span>))
        }
    
        def columnComparator(col: Int) = col match {
            // Nodes ID 8 sorting.
            case 2 => VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
    
            case _ => None
        }

        /**
         * Gets a total number of rows in table.
         */
        @impl override def getRowCount = sessions.length
    
        /**
         * Gets value for given row and column.
         *
         * @param row Row index in model.
         * @param col Column index in model.
         * @return Value to be rendered.
         */
        @impl def valueAt(row: Int, col: Int): Any = {
            val ses = sessions(row)
    
            col match {
                case 0 => ses.id
                case 1 => ses.name -> ses.state
                case 2 => ses.displayNodeId
                case 3 => ses.startTs
            }
        }
    
        /**
         * Gets unique ID for given table row.
         *
         * @param actualRow Row index in model.
         * @return Unique ID for given row.
         */
        @impl def selectionKeyAt(actualRow: Int) = sessions(actualRow).id
    }

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[fill, grow]10[]")
        .add(new VisorDialogBanner("about", "Tasks Sessions Cancellation", "Cancel Task Sessions Below?"), "north")
        .add(VisorStyledLabel("Sessions To Cancel: {%d:b}".format(sessions.size)))
        .add(new JideScrollPane(new VisorTable(mdl)), "grow")
        // Buttons panel.
        .add(VisorMigLayoutHelper(new JPanel()).
            add(VisorButton(cancelAct)).
            add(VisorButton(closeAct)).
            container, "w pref!, center")

    notResizable(550, 300)
    setDefaultAction(cancelAct)
    setEscAction(closeAct)
}

object VisorTasksSessionsCancelDialog {
    def confirmCancellation(win: Window, sessions: Seq[VisorTaskSessionRow]): Boolean = {
        val dlg = new VisorTasksSessionsCancelDialog(win, sessions)
        
        dlg.centerShow()

        dlg.confirm
    }
}
