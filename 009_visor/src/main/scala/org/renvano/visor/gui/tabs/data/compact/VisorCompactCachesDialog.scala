/*
 * Shows a fixed-size dialog that compacts the named caches on the given nodes and tracks each
 * result in a table. The table model drives the work. It is started once the dialog is built and
 * stopped when the dialog closes. Every change the model reports refreshes the succeeded and
 * pending counters, and the toolbar exposes the table's select, copy and export actions.
 */
package org.renvano.visor.gui.tabs.data.compact

import com.jidesoft.swing.JideScrollPane
import javax.swing.JPanel
import javax.swing.event.{TableModelEvent, TableModelListener}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import java.awt.Window
import java.util.UUID

/**
 * Compact caches dialog.
 */
private final class VisorCompactCachesDialog(
    nids: Seq[UUID], names: Seq[String], win: Window)
    extends VisorDialog(win) {
    // Both sequences must be non-empty, and the banner reports their lengths.
    assert(nids != null && nids.nonEmpty && names != null && names.nonEmpty)
    closeAct.setTooltip("<html><b>Closes</b> Compact Caches Dialog</html>")

    private[this] val mdl = new VisorCompactCachesTableModel(nids, names)
    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)
        errLbl.setNumberTitled("Pending:", mdl.pendingCount)
    }

    // Sets the counters once, before any change event arrives.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Started only after the listener is attached, so the counters miss no early change.
    mdl.start()

    private[this] val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,700!]", "[][]10[]")
        .add(
            new VisorDialogBanner(
                "data_down",
                "Compact Caches",
                "Cache Names: {" + names.length + ":b}  Nodes: {" + nids.size + ":b}"
            ),
            "north"
        )
        .add(
            VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]")
                .add(okLbl)
                .add(errLbl)
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container
        )
        .add(new JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Halts the model started at construction before the normal close runs.
     */
    override def close() {
        mdl.stop()

        super.close()
    }
}

object VisorCompactCachesDialog {
    /**
     * @param nids Node ids.
     * @param names Names of cache for compacting.
     * @param win Owner window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        // Builds the dialog, which starts the model, then centers and shows it.
        new VisorCompactCachesDialog(nids, names, win).centerShow()
    }
}
