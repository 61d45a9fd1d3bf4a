/*
 * Shows a fixed-size dialog that tracks swap-backup jobs for the given cache names across the
 * given nodes. A VisorSwapBackupCachesTableModel is built from both lists. A listener on it
 * refreshes the succeeded and pending counters on every table change, and the model is started
 * only after that listener is attached. Closing the dialog stops the model before the window
 * itself closes.
 */
package org.renvano.visor.gui.tabs.data.swap

import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.awt.Window
import javax.swing.JPanel
import javax.swing.event.{TableModelEvent, TableModelListener}
import org.renvano.grid.util.scala.impl
import com.jidesoft.swing.JideScrollPane
import java.util.UUID

/**
 * Dialog for Swap Backups For Caches.
 *
 * @param nids Nodes ID to Swap Backups.
 * @param names Cache names to Swap Backups.
 */
private class VisorSwapBackupCachesDialog(nids: Seq[UUID], names: Seq[String], win: Window) extends VisorDialog(win) {
    // Both lists must be non-empty, because the model and the banner counts are built from them.
    assert(nids != null && nids.nonEmpty)
    assert(names != null && names.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Swap Backups For Caches Dialog</html>")

    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")

    private[this] val mdl = new VisorSwapBackupCachesTableModel(nids, names)

    // Fills the counters once before any model event arrives, so they start with the model's
    // initial totals instead of empty text.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Started after the listener is registered, so no table change goes unreported in the labels.
    mdl.start()

    private[this] val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)

    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    override def close() {
        // Pairs with the start call in the constructor, so each dialog starts and stops its model
        // exactly once.
        mdl.stop()

        super.close()
    }

    /**
     * Update labels with completed / pending jobs.
     */
    def updateLabels() {
        // Runs on every model change, so both counters always show the model's current totals
        // rather than adding up events.
        okLbl.setNumberTitled("Succeeded:", mdl.completedCount())
        errLbl.setNumberTitled("Pending:", mdl.pendingCount())
    }

    // The outer grid is fixed at 700 pixels wide, with a 10 pixel gap before the table row. With
    // three names the banner text reads "Cache Names: {3:b}".
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,700!]", "[][]10[]")
        .add(new VisorDialogBanner("data_refresh", "Swap Backups For Caches",
            "Cache Names: {" + names.length + ":b}  Nodes: {" + nids.length + ":b}"), "north")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]")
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
    // Enter and Escape both close the dialog.
    setEscAction(closeAct)
}

/**
 * Firing up swap backup dialog.
 */
object VisorSwapBackupCachesDialog {
    /**
     * Opens swap backups dialog.
     *
     * @param nids Nodes ID to Swap Backups.
     * @param names Cache names to Swap Backups.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        new VisorSwapBackupCachesDialog(nids, names, win) centerShow()
    }
}
