/*
 * Shows a dialog that restarts the given nodes and tracks each node's result in a table, with
 * counts of restarted and not restarted nodes above it. The table model is created from the node
 * IDs, the labels show its first counts, a listener refreshes them on each model change, and the
 * model is started last. Every way of closing the dialog runs close, which stops the model before
 * the window closes. Callers open it through openFor, which builds it and shows it centered.
 */
package org.renvano.visor.gui.dialogs.restartnodes

import java.awt.Window
import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import javax.swing._
import javax.swing.event.{TableModelEvent, TableModelListener}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorDialog, VisorButton, VisorDialogBanner, VisorStyledLabel}

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Restart nodes dialog.
 */
final private class VisorRestartNodesDialog(nids: Seq[UUID], win: Window) extends VisorDialog(win) {
    // A null or empty list of node IDs fails these asserts, so the dialog is never built with
    // nothing to restart.
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Restart Nodes Dialog</html>")

    private[this] val mdl = new VisorRestartNodesTableModel(nids)
    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    private[this] def updateLabels() {
        okLbl.setNumberTitled("Restarted:", mdl.okCount())
        errLbl.setNumberTitled("Not restarted:", mdl.failCount())
    }

    // Sets the labels before any events arrive, so they reflect the model's counts at once.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Started after the listener is added, so no change the model reports is missed by the labels.
    mdl.start()

    private[this] val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    {
        // One fixed 630-pixel column stacks the banner, the counts and table actions, the table
        // and the centered close button.
        VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[]").
            add(new VisorDialogBanner("node_restart", "Restart Nodes",
                "Nodes: {" + nids.length + ":b}"), "north").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]").
                add(okLbl).
                add(errLbl).
                add(VisorButton(tbl.selectAllAction)).
                add(VisorButton(tbl.selectNoneAction)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).
                container).
            add(new JideScrollPane(tbl)).
            add(VisorButton(closeAct), "w pref!, center")
    }

    setResizable(false)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Closes dialog and stop table model.
     */
    override def close() {
        // The model is stopped before the window closes, so it sends no more updates to a closed
        // dialog.
        mdl.stop()

        super.close()
    }
}

/**
 * Restart nodes dialog companion object.
 */
object VisorRestartNodesDialog {
    /**
     * @param nids Nodes to restart.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        // A new dialog and model are built on each call, so repeated calls open separate dialogs.
        new VisorRestartNodesDialog(nids, win).centerShow()
    }
}
