/*
 * Builds a fixed-size dialog that stops the given nodes and tracks each one in a table. The table
 * model is created and started during construction. A listener on the model refreshes the stopped
 * and not-stopped counters on every table change. Closing the dialog stops the model before the
 * window itself closes. The companion's openFor builds the dialog and shows it centered.
 */
package org.renvano.visor.gui.dialogs.stopnodes

import java.awt.Window
import java.util.UUID
import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing.JPanel

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Stop Nodes dialog.
 *
 * @param nids IDs of nodes to stop.
 */
final private class VisorStopNodesDialog(
    nids: Seq[UUID],
    win: Window
) extends VisorDialog(win) {
    // A null or empty ID list is rejected at construction, since there would be no node to stop.
    assert(nids != null && nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Stop Nodes Dialog</html>")

    // Data model.
    private[this] val mdl = new VisorStopNodesTableModel(nids)

    // Info label.
    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    private[this] def updateLabels() {
        okLbl.setNumberTitled("Stopped:", mdl.okCount())
        errLbl.setNumberTitled("Not stopped:", mdl.failCount())
    }

    // Fills the counters once before any model event arrives, so both labels show numbers from the
    // start.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
       @impl def tableChanged(e: TableModelEvent) {
           updateLabels()
       }
    })

    // The model starts only after the listener is registered, so every change it reports after
    // starting reaches the labels.
    mdl.start()

    // Stop nodes table.
    private[this] val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)
    // The visible table area is sized for five rows, and further rows scroll inside the
    // JideScrollPane.
    tbl.setVisibleRowCount(5)

    // Add popup menu to the table.
    tbl.addPopup()

    // Complete UI compilation macrostep-by-macrostep :)
    // Fill content.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[]").
        add(new VisorDialogBanner("node_stop", "Stop Nodes", "Nodes: {" + nids.length + ":b}"), "north").
        add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]").
            add(okLbl).
            add(errLbl).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container).
        add(new JideScrollPane(tbl)).
        add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    // Stops the model when the dialog is closed.
    override def close() {
        mdl.stop()

        super.close()
    }
}

/**
 * Companion object that does initialization of the Visor Stop Nodes dialog.
 */
object VisorStopNodesDialog {
    /**
     * Opens stop nodes dialog.
     *
     * @param nids IDs of nodes to stop.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        // Construction already starts the model, so stopping begins before the dialog is shown.
        val dlg = new VisorStopNodesDialog(nids, win)

        dlg.centerShow()
    }
}
