/*
 * Dialog that runs garbage collection on the given nodes and shows per-node progress in a table. A
 * VisorGcTableModel does the work, and every model change refreshes the two counter labels. The
 * model is started during construction and stopped in close. openFor builds the dialog and shows
 * it centered over the parent window.
 */
package org.renvano.visor.gui.dialogs.gc

import java.awt.Window
import javax.swing.JPanel
import javax.swing.event.{TableModelEvent, TableModelListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * GC dialog.
 *
 * @param nids Nodes.
 * @param win Parent window.
 */
private final class VisorGcDialog(nids: Seq[UUID], win: Window) extends VisorDialog(win) {
    // The node list must be non-null and non-empty.
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> GC Dialog</html>")

    // Models.
    private[this] val mdl = new VisorGcTableModel(nids)

    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    // Fills the labels once before any model event, so they show the starting counts.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Starts only after the listener is attached, so every model change reaches the labels.
    mdl.start()

    /**
     * Updates labels with performed actions info.
     */
    private[this] def updateLabels() {
        okLbl.setNumberTitled("GCed:", mdl.okCount())
        errLbl.setNumberTitled("Pending:", mdl.failCount())
    }

    // Views.
    private[this] val tbl = new VisorTable(mdl, debug = true)

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    // Layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[]")
        .add(new VisorDialogBanner("garbage_make_empty", "Run Garbage Collection", "Nodes: {" + nids.length + ":b}"), "north")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
            .add(okLbl)
            .add(errLbl)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(new JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)

    override def close() {
        // Stops the model before the window closes, so its work ends with the dialog.
        mdl.stop()

        super.close()
    }
}

/**
 * GC dialog.
 */
object VisorGcDialog {
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorGcDialog(nids, win).centerShow()
    }
}
