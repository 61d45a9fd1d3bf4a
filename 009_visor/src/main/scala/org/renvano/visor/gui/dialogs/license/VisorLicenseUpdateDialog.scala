/*
 * Shows a fixed-size dialog that tracks a license update across the given nodes, using a table
 * model built from the license file and node IDs. The model is started only after a listener is
 * attached, and every table change refreshes two labels with the model's succeeded and pending
 * counts. Closing the dialog stops the model before the window is released. The companion's
 * openFor builds the dialog and shows it centered.
 */
package org.renvano.visor.gui.dialogs.license

import com.jidesoft.swing.JideScrollPane
import java.awt.Window
import java.io.File
import java.util.UUID
import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing.JPanel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Live version of Visor license update dialog.
 */
private[license] class VisorLicenseUpdateDialog(
    licId: UUID,
    licFile: File,
    nids: Seq[UUID],
    win: Window
) extends VisorDialog(win) {
    // Every argument must be non-null and at least one node is required; the banner reports
    // nids.size as the node count.
    assert(licId != null)
    assert(licFile != null)
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> License Update Dialog</html>")

    private[this] val mdl = new VisorLicenseUpdateTableModel(licFile, nids)
    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    // Fills the labels with the model's starting counts, since no change event has fired yet.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Started only after the listener is attached, so the labels miss no change event.
    mdl.start()

    private[this] val tbl = new VisorTable(mdl)

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[]")
        .add(new VisorDialogBanner(
            "id_card_new",
            "Update License",
            "Nodes: {" + nids.size + ":b}" + "  Current License ID: {" + licId + ":b}"),
            "north"
        ).add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
                .add(okLbl)
                .add(errLbl)
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container
        ).add(
            new JideScrollPane(tbl)
        ).add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Handler for updating state/counts etc.
     */
    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)
        errLbl.setNumberTitled("Pending:", mdl.pendingCount)
    }

    override def close() {
        // Stops the model before the base close runs, so its work ends along with the dialog.
        mdl.stop()

        super.close()
    }
}

/**
 * Companion object.
 */
object VisorLicenseUpdateDialog {
    def openFor(licId: UUID, licFile: File, nids: Seq[UUID], win: Window) {
        new VisorLicenseUpdateDialog(licId, licFile, nids, win).centerShow()
    }
}
