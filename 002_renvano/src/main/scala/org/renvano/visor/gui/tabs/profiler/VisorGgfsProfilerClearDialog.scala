package org.renvano.visor.gui.tabs.profiler

import java.awt.Window
import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorAnimationState, VisorAnimatedCellRenderer, VisorNodeId8CellRenderer, VisorNumberCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.{VisorDialog, VisorButton, VisorStyledLabel}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.log.{VisorLogger, VisorLogFormatter}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import javax.swing.JPanel

/**
 * Modal dialog that shows a "clear GGFS profiler logs progress" UI.
 */
class VisorGgfsProfilerClearDialog(ggfsName: String, win: Window) extends VisorDialog(win) {
    assert(ggfsName != null)

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(
        <html><b>Closes</b>Clear GGFS Profiler Logs Dialog</html>))

    /** */
    private[this] val okLbl = VisorStyledLabel("")

    /** */
    private[this] val errLbl = VisorStyledLabel("")

    /** */
    private[this] val mdl = new VisorGgfsProfilerClearTableModel(ggfsName)

    /** */
    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)
        errLbl.setNumberTitled("Failed:", mdl.errCount)
    }

    updateLabels()

    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    /** */
    private[this] val tbl = new VisorTable(mdl)

    // Start to clear logs.
    mdl.start()

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)

    // Add listener that will show popup menu.
    tbl.addPopup()

    // Banner on top, then panel with result labels and 2x2 buttons, table and close button.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 500!]", "[][fill,grow]10[]")
        .add(
            new VisorDialogBanner("brush",
                "Clear GGFS Profiler Logs",
                "NOTE: All Profiler Log Files Will Be Deleted " +
                "For GGFS Instance: {" + ggfsName + ":b}"),
            "north")
        .add(
            VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]")
                .add(okLbl)
                .add(errLbl)
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container)
        .add(new JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)

    setDefaultAction(closeAct)
    setEscAction(closeAct)
}

/**
 * GGFS clear profiler row.
 *
 * @param nid Node ID.
 */
private case class VisorGgfsProfilerClearRow(nid: UUID, ip: String) {
    @volatile private var status = VisorAnimationState.PENDING
    @volatile private var deleted = 0
    @volatile private var failed = 0

    def finish(success: Boolean, del: Int, fail: Int) {
        status = if (success) VisorAnimationState.SUCCESS else VisorAnimationState.FAILED

        deleted = del
        failed = fail
    }

    def value(col: Int) = col match {
        case 0 => nid
        case 1 => ip
        case 2 => deleted
        case 3 => failed
        case 4 => status
    }
}

/**
 * Table model that clears GGFS profiler logs on nodes.
 *
 * @param ggfsName GGFS name.
 */
private class VisorGgfsProfilerClearTableModel(ggfsName: String)
    extends AbstractTableModel
    with VisorTableModel {
    /** One row per host. */
    private[this] val rows = {
        VisorGuiModel.cindy.ggfsNodes(ggfsName).flatMap(id => {
            VisorGuiModel.cindy.nodesById.get(id)
        }).groupBy(_.host).values.map(nodes => {
            val n = nodes.head

            VisorGgfsProfilerClearRow(n.id, n.ipCanonical)
        }).toSeq
    }

    /** */
    private[this] val okCnt = new java.util.concurrent.atomic.AtomicInteger()

    /** */
    private[this] val errCnt = new java.util.concurrent.atomic.AtomicInteger()

    /**
     * Counts and logs failure and marks row as failed on EDT.
     */
    private[this] def failed(row: VisorGgfsProfilerClearRow, e: Exception) {
        errCnt.getAndIncrement()

        VisorLogger.omg("Visor failed to delete GGFS profiler logs at node: %s.".format(VisorLogFormatter.nodeId(row.nid)), e)

        VisorGuiUtils.eventQueue {
            row.finish(false, 0, 0)

            fireTableDataChanged()
        }
    }

    /**
     * Clears profiler logs on node of every row in background.
     */
    def start() {
        VisorGuiUtils.spawn {
            for (r <- rows) {
                VisorGuiModel.cindy.ggfsProfilerClearLogsAsync(ggfsName, r.nid) match {
                    case Some(fut) =>
                        try {
                            val (success, failures) = fut.get

                            okCnt.getAndIncrement()

                            VisorLogger.fyi("Visor cleared GGFS profiler logs at node: %s.".format(VisorLogFormatter.nodeId(r.nid)))

                            VisorGuiUtils.eventQueue {
                                r.finish(true, success, failures)

                                fireTableDataChanged()
                            }
                        }
                        catch {
                            case e: Exception => failed(r, e)
                        }

                    case None => failed(r, null)
                }
            }
        }
    }

    /**
     * @return Count of nodes with cleared logs.
     */
    def okCount() = okCnt.get()

    /**
     * @return Count of errors.
     */
    def errCount() = errCnt.get()

    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int) = true

    @impl def getColumnCount() = 5
    @impl def getRowCount() = rows.size

    @impl def getValueAt(row: Int, col: Int) = rows(row).value(col)

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID8"
            case 1 => "Node IP"
            case 2 => "Deleted"
            case 3 => "Not Deleted"
            case 4 => "Status"
        }
    }

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html>Number Of <b>Successfully Deleted</b> Files" + SORT_TOOLTIP
            case 3 => "<html>Number Of <b>Not Deleted</b> Files" + SORT_TOOLTIP
            case 4 => "<html><b>Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer

            case 1 => new VisorTextCellRenderer

            case 2 => VisorNumberCellRenderer(
                VisorGuiUtils.xmlElementToString(<html><b>Files Deleted</b> => %s</html>)
            )

            case 3 => VisorNumberCellRenderer(
                VisorGuiUtils.xmlElementToString(<html><b>Files Not Deleted</b> => %s</html>)
            )

            case 4 => new VisorAnimatedCellRenderer
        }
    }

    override def columnWidth(col: Int) = 100
}

/**
 * Companion object that does initialization of the dialog.
 */
object VisorGgfsProfilerClearDialog {
    /**
     * @param ggfsName GGFS name.
     * @param win Parent window.
     */
    def openFor(ggfsName: String, win: Window) {
        new VisorGgfsProfilerClearDialog(ggfsName, win) centerShow()
    }
}
