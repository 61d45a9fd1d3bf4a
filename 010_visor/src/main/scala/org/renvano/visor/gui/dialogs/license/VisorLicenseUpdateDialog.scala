/*
 * Shows a dialog that runs a table model built from a license file and node IDs, and keeps two
 * labels counting succeeded and pending rows. The labels are refreshed once at construction and
 * again on every model change event. The listener is attached before the model starts, and closing
 * the dialog stops the model before the window is disposed.
 */
package org.renvano.visor.gui.dialogs.license

import com.jidesoft.swing.JideScrollPane
import java.io._
import java.util.UUID
import javax.swing.JLabel
import javax.swing.event.{TableModelEvent, TableModelListener}
import java.awt.{Window, Dimension}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorStyledLabel, VisorButton, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.visor.utils.VisorGuiDebuggable

/**
 * Update license dialog.
 */
private[license] class VisorLicenseUpdateDialog(licId: UUID, licFile: File, nids: Seq[UUID], win: Window)
    extends VisorDialog(win) with VisorGuiDebuggable {
    closeAct.setTooltip("<html><b>Closes</b> License Update Dialog</html>")

    /** */
    private[this] def makeStyledTitle(title: String, cnt: Int) = title + ": {" + cnt.toString + ":b}"

    /** */
    private[this] val okLbl = VisorStyledLabel(makeStyledTitle("Succeeded", 0))
    
    /** */
    private[this] val errLbl = VisorStyledLabel(makeStyledTitle("Pending", 0))

    /** */
    val mdl = new VisorLicenseUpdateTableModel(licFile, nids)

    /** */
    def updateLabels() {
        // Both counts are re-read from the model on each call; for example, an okCount of 3 gives
        // the styled text "Succeeded: {3:b}", which shows the number in bold.
        okLbl.setStyledText(makeStyledTitle("Succeeded", mdl.okCount))
        errLbl.setStyledText(makeStyledTitle("Pending", mdl.pendingCount))
    }

    // Replaces the zero counts set above with the model's counts at construction.
    updateLabels()

    // Registered before start() so that changes the model reports after it starts also reach the
    // labels.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Paired with mdl.stop() in close().
    mdl.start()

    val tbl = new VisorTable(mdl, fitParent = true)

    // *****************
    // UI Construction.
    // *****************

    tbl.setFocusable(false)
    tbl.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    // Sets the table's visible height to five rows.
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    // Dialog layout.
    VisorGridBagHelper(this).add(List(
        new VisorDialogBanner("id_card_new.png", "Update License", makeStyledTitle("Nodes", nids.size) +
            "  Current License ID: {" + licId + ":b}") ->
            "xy=0:0, ha=nw, gw=5, wx=1.0, wy=0.0, fi=hor",
        okLbl -> "xy=0:1, in=10:10:0:15, an=sw",
        errLbl -> "xy=1:1, in=10:0:0:0, an=sw",
        new JLabel -> "xy=2:1, ha=se",
        VisorButton(tbl.copyRowsAction) -> "xy=3:1, in=10:0:0:10, an=se",
        VisorButton(tbl.exportAction) -> "xy=4:1, in=10:0:0:10, an=se",
        new JideScrollPane(tbl) -> "xy=0:2, in=5:10:0:9, xa=c, gw=5, wx=1.0, wy=1.0, fi=both",
        VisorButton(closeAct) -> "xy=0:3, in=10:10:10:10, gw=5, an=c"
    ))

    setPreferredSize(new Dimension(600, 295))
    // Minimum equals preferred size, so the dialog cannot shrink below 600x295.
    setMinimumSize(new Dimension(600, 295))
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    override def close() {
        // Stops the model before closing, so it is not left running after the dialog closes.
        mdl.stop()

        super.close()
    }
}

/**
 * Update license dialog.
 */
object VisorLicenseUpdateDialog {
    /**
     * Opens license update dialog.
     */
    def openFor(licId: UUID, licFile: File, nids: Seq[UUID], win: Window) {
        // Only licId is asserted; licFile, nids and win are passed on unchecked.
        assert(licId != null)

        new VisorLicenseUpdateDialog(licId, licFile, nids, win).centerShow()
    }
}
