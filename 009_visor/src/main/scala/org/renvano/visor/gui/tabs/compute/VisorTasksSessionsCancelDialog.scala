package org.renvano.visor.gui.tabs.compute

import javax.swing._
import java.awt.{Dimension, Window}
import javax.swing.table.{TableCellRenderer, AbstractTableModel}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers._
import java.awt.event.ActionEvent
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.grid.util.scala.impl
import java.lang.{Long => JavaLong}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.JideScrollPane

/**
 * Sessions cancellation dialog.
 */
class VisorTasksSessionsCancelDialog(win: Window, sessions: Seq[VisorTaskSessionRow])
    extends VisorDialog(win) {
    assert(sessions != null)

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(
        <html><b>Closes</b> Tasks Sessions Cancellation Dialog</html>
    ))

    private var confirm = false

    private val cancelAct = VisorAction(
        name = "Cancel",
        tooltip = VisorGuiUtils.xmlElementToString(
            <html><b>Cancel</b> Selected Tasks Sessions</html>
        ),
        icon = "bullet_square_glass_red",
        body = (e: ActionEvent) => {
            confirm = true

            close()
        })

    /** Sessions table model. */
    private val mdl = new AbstractTableModel with VisorTableModel {
        @impl def getColumnCount: Int = 4

        @impl def getToolTipText(col: Int): String = col match {
            case 0 => "<html>" + "<b>Session ID</b>" + SORT_TOOLTIP
            case 1 => "<html>" + "<b>Task Name</b>" + SORT_TOOLTIP
            case 2 => "<html>" + "<b>Originating Node ID</b>" + SORT_TOOLTIP
            case 3 => "<html>" + "<b>Start Timestamp</b>" + SORT_TOOLTIP
        }

        def columnWidth(col: Int) = col match {
            case 0 => 100
            case 1 => 150
            case 2 => 90
            case 3 => 140
        }

        override def getColumnName(col: Int): String = {
            col match {
                case 0 => "Sessions ID"
                case 1 => "Task Name"
                case 2 => "Sender ID"
                case 3 => "Start Time"
            }
        }

        @impl def cellRenderer(col: Int): TableCellRenderer = col match {
            case 0 => new VisorGridUuid8CellRenderer
            case 1 => new VisorTaskSessionNameCellRenderer
            case 2 => new VisorNodeId8CellRenderer
            case 3 => new VisorTimeStampCellRenderer("<b>Start Timestamp</b> &#10159; ")
        }

        @impl def isColumnDraggable(col: Int) = true
        @impl def isColumnSortable(col: Int) = true

        @impl def getRowCount: Int = sessions.length

        @impl def getValueAt(row: Int, col: Int): AnyRef = {
            val ses = sessions(row)

            col match {
                case 0 => ses.id
                case 1 => ses.name -> ses.state
                case 2 => ses.originalNodeId
                case 3 => ses.startTs.asInstanceOf[JavaLong]
            }
        }
    }

    {
        val helper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[fill, grow]10[]")
            .add(new VisorDialogBanner("about", "Tasks Sessions Cancellation", "Cancel Task Sessions Below?"), "north")
            .add(VisorStyledLabel("Sessions To Cancel: {%d:b}".format(sessions.size)))
            .add(new JideScrollPane(new VisorTable(mdl)), "grow")

        val buttons = VisorMigLayoutHelper(new JPanel())
            .add(VisorButton(cancelAct))
            .add(VisorButton(closeAct))

        helper.add(buttons.container, "w pref!, center")
    }

    val dim = new Dimension(550, 300)

    setMinimumSize(dim)
    setPreferredSize(dim)
    setResizable(false)

    setDefaultAction(closeAct)
    setEscAction(closeAct)
}

/**
 * Companion object.
 */
object VisorTasksSessionsCancelDialog {
    /**
     * Asks sessions cancellation confirmation.
     *
     * @param win Parent window
     * @param sessions Sessions to cancel.
     * @return `True` if cancellation was confirmed.
     */
    def confirmCancellation(win: Window, sessions: Seq[VisorTaskSessionRow]): Boolean = {
        val dlg = new VisorTasksSessionsCancelDialog(win, sessions)

        dlg.centerShow()

        dlg.confirm
    }
}
