/*
 * Shows a dialog that pings the given nodes and lists each node's outcome in a table, with counts
 * of succeeded and failed pings above it. The table model is built from the node IDs, the count
 * labels are filled once, a listener then refreshes them on every model change, and only after
 * that is the model started. Closing the dialog by its button, the default action or Escape stops
 * the model before the window closes. Callers go through openFor, which builds the dialog and
 * shows it centered.
 */
package org.renvano.visor.gui.dialogs.ping

import java.awt.Window
import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import javax.swing._
import javax.swing.event.{TableModelEvent, TableModelListener}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common._

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Ping dialog.
 */
final private class VisorPingDialog(nids: Seq[UUID], win: Window) extends VisorDialog(win) {
    // Construction needs at least one node ID, so a null or empty sequence fails these asserts.
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Ping Nodes Dialog</html>")

    private[this] val mdl = new VisorPingTableModel(nids)
    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount())
        errLbl.setNumberTitled("Failed:", mdl.failCount())
    }

    // Fills the labels before any change event arrives, so they show the model's counts from the
    // start.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Started only after the listener is registered, so every change the model reports also
    // updates the counts.
    mdl.start()

    private[this] val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    {
        // A single fixed 630-pixel column holds the banner, then the row of counts and table
        // actions, then the table, then the centered close button.
        VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[]").
            add(new VisorDialogBanner("hand_point", "Ping Nodes",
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
        // Stopping the model first means it makes no more updates once the dialog is gone.
        mdl.stop()

        super.close()
    }
}

/**
 * Ping dialog companion object.
 */
object VisorPingDialog {
    /**
     * @param nids Nodes to ping.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        // Each call builds a new dialog, so two calls give two dialogs, each with its own model.
        new VisorPingDialog(nids, win).centerShow()
    }
}
