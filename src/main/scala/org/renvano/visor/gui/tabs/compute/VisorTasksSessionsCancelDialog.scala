package org.renvano.visor.gui.tabs.compute

import java.awt.Window
import javax.swing.table.{TableCellRenderer, AbstractTableModel}
import org.renvano.grid.GridUuid
import org.renvano.grid.util.scala.impl
import scala.collection.Seq
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.{VisorDialog, VisorDialogBanner, VisorAction, VisorButton, VisorStyledLabel}
import org.renvano.visor.gui.common.table.{VisorTableModel, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._
import javax.swing.JPanel

/**
 * Visor's 'tasks cancel' dialog.
 *
 * @param win Parent window.
 * @param sessions Task sessions to cancel.
 */
class VisorTasksSessionsCancelDialog(win: Window, sessions: Seq[VisorTaskSessionRow]) extends VisorDialog(win) {
    assert(sessions != null)

    closeAct.setTooltip(xmlElementToString(<html><b>Closes</b> Tasks Sessions Cancellation Dialog</html>))

    /**
     * Cancellation flag. By default - false, it will be set to true on 'Cancel' action.
     */
    private var confirm = false

    /**
     * 'Cancel' action.
     */
    private[this] val cancelAct = VisorAction(
        "Cancel",
        icon = "bullet_square_glass_red",
        tooltip = xmlElementToString(<html><b>Cancel</b> Selected Tasks Sessions</html>), body = { _ =>
        confirm = true

        close()
    })

    /**
     * Tasks sessions table model.
     */
    private val mdl = new AbstractTableModel() with VisorTableModel {
        @impl override def getColumnCount: Int = {
            4
        }

        @impl override def getToolTipText(col: Int): String = {
            col match {
                case 0 => xmlElementToString(<html><b>Session ID</b>{SORT_TOOLTIP_HTML}</html>)
                case 1 => xmlElementToString(<html><b>Task Name</b>{SORT_TOOLTIP_HTML}</html>)
                case 2 => xmlElementToString(<html><b>Originating Node ID</b>{SORT_TOOLTIP_HTML}</html>)
                case 3 => xmlElementToString(<html><b>Start Timestamp</b>{SORT_TOOLTIP_HTML}</html>)
            }
        }

        override def columnWidth(col: Int): Int = {
            col match {
                case 0 => 100 // Sessions ID.
                case 1 => 150 // Task Name.
                case 2 => 90  // Sender ID.
                case 3 => 140 // Start Time.
            }
        }

        override def getColumnName(col: Int): String = {
            col match {
                case 0 => "Sessions ID"
                case 1 => "Task Name"
                case 2 => "Sender ID"
                case 3 => "Start Time"
            }
        }

        @impl def cellRenderer(col: Int): TableCellRenderer = {
            col match {
                case 0 => new VisorGridUuid8CellRenderer()
                case 1 => new VisorTaskSessionNameCellRenderer()
                case 2 => new VisorNodeId8CellRenderer()
                case 3 => new VisorTimeStampCellRenderer(xmlElementToString(<span><b>Start Timestamp</b> {"\u27af"} </span>))
            }
        }

        override def columnComparator(col: Int) = {
            col match {
                case 0 => VisorGridUuid8CellRenderer.GRID_UUID_COMP
                case 2 => VisorNodeId8CellRenderer.NODE_ID8_COMP
                case _ => None
            }
        }

        @impl def getRowCount: Int = {
            sessions.length
        }

        @impl def valueAt(row: Int, col: Int): AnyRef = {
            val ses = sessions(row)

            col match {
                case 0 => ses.id
                case 1 => (ses.name, ses.state)
                case 2 => ses.displayNodeId
                case 3 => ses.startTs.asInstanceOf[AnyRef]
            }
        }

        @impl def selectionKeyAt(actualRow: Int): GridUuid = {
            sessions(actualRow).id
        }
    }

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[fill, grow]10[]")
        .add(
            new VisorDialogBanner(
                "about",
                "Tasks Sessions Cancellation",
                "Cancel Task Sessions Below?"
            ),
            "north"
        )
        .add(VisorStyledLabel("Sessions To Cancel: {%d:b}".format(sessions.size)))
        .add(new JideScrollPane(new VisorTable(mdl)), "grow")
        .add(VisorMigLayoutHelper(new JPanel())
            .add(VisorButton(cancelAct))
            .add(VisorButton(closeAct)).container, "w pref!, center")

    notResizable(550, 300)

    setDefaultAction(cancelAct)
    setEscAction(closeAct)
}

object VisorTasksSessionsCancelDialog extends Serializable {
    /**
     * Shows dialog and returns whether cancellation of tasks sessions was confirmed.
     *
     * @param win Parent window.
     * @param sessions Tasks sessions to cancel.
     * @return confirm flag. Returns `true` if tasks should be cancelled and `false` otherwise.
     */
    def confirmCancellation(win: Window, sessions: Seq[VisorTaskSessionRow]) = {
        val dlg = new VisorTasksSessionsCancelDialog(win, sessions)

        dlg.centerShow()

        dlg.confirm
    }
}
