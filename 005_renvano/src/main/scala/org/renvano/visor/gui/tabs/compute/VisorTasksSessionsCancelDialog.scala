package org.renvano.visor.gui.tabs.compute

import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.JPanel
import javax.swing.table.AbstractTableModel
import org.renvano.visor.gui.VisorGuiUtils

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.{VisorDialog, _}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Interactive dialog that takes confirmation from user on tasks sessions
 * cancellation.
 */
class VisorTasksSessionsCancelDialog(
    win: java.awt.Window,
    sessions: Seq[VisorTaskSessionRow]) extends VisorDialog(win) {
    assert(sessions != null)

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Closes</b> Tasks Sessions Cancellation Dialog</html>))

    private var confirm = false

    private val cancelAct = VisorAction("Cancel",
        icon = "bullet_square_glass_red",
        tip = VisorGuiUtils.xmlElementToString(<html><b>Cancel</b> Selected Tasks Sessions</html>),
        act = (e: ActionEvent) => {
            confirm = true

            close()
        })

    /** Table model. */
    private val mdl = new AbstractTableModel with VisorTableModel {
        @impl def getColumnCount: Int = 4

        @impl override def getToolTipText(col: Int): String =
            col match {
                case 0 => "<html><b>Session ID</b>" + SORT_TOOLTIP
                case 1 => "<html><b>Task Name</b>" + SORT_TOOLTIP
                case 2 => "<html><b>Originating Node ID</b>" + SORT_TOOLTIP
                case 3 => "<html><b>Start Timestamp</b>" + SORT_TOOLTIP
            }

        override def columnWidth(col: Int): Int =
            col match {
                case 0 => 100
                case 1 => 150
                case 2 => 90
                case 3 => 140
            }

        override def getColumnName(col: Int): String =
            col match {
                case 0 => "Sessions ID"
                case 1 => "Task Name"
                case 2 => "Sender ID"
                case 3 => "Start Time"
            }

        @impl protected def cellRenderer(col: Int) =
            col match {
                case 0 => new VisorGridUuid8CellRenderer()
                case 1 => new VisorTaskSessionNameCellRenderer()
                case 2 => new VisorNodeId8CellRenderer()
                case 3 => new VisorTimeStampCellRenderer("<b>Start Timestamp</b> &#10159; ")
            }

        override def columnComparator(col: Int) =
            if (col == 2)
                VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
            else
                None

        @impl def getRowCount: Int = sessions.length

        @impl def getValueAt(row: Int, col: Int): Any = {
            val ses = sessions(row)

            col match {
                case 0 => ses.id
                case 1 => (ses.name, ses.state)
                case 2 => ses.originalNodeId
                case 3 => ses.startTs
            }
        }
    }

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[fill, grow]10[]").
        add(new VisorDialogBanner(
            "about",
            "Tasks Sessions Cancellation",
            "Cancel Task Sessions Below?"
        ), "north").
        add(VisorStyledLabel("Sessions To Cancel: {%d:b}".format(sessions.size))).
        add(new JideScrollPane(new VisorTable(mdl)), "grow").
        add(VisorMigLayoutHelper(new JPanel()).
            add(VisorButton(cancelAct)).
            add(VisorButton(closeAct)).
            container, "w pref!, center")

    val dim = new Dimension(550, 300)

    setMinimumSize(dim)
    setPreferredSize(dim)
    setResizable(false)

    setDefaultAction(closeAct)
    setEscAction(closeAct)
}

/**
 * Companion object with action.
 */
object VisorTasksSessionsCancelDialog {
    /**
     * Creates and shows modal dialog.
     *
     * @param win Parent window.
     * @param sessions Tasks Sessions to cancel.
     * @return Confirmation flag.
     */
    def confirmCancellation(win: java.awt.Window, sessions: Seq[VisorTaskSessionRow]): Boolean = {
        val dlg = new VisorTasksSessionsCancelDialog(win, sessions)

        dlg.centerShow()

        // Return confirmation flag.
        dlg.confirm
    }
}
