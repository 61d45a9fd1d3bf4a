/*
 * A dialog that runs a preload of the named caches on the given nodes and tracks its progress. The
 * dialog builds a table model for the node and cache sets, fills four count labels from it, and
 * refreshes those labels on every model change event. It then starts the model and lays out a
 * status bar, the table and a Close button. Closing stops the model before the window goes away.
 */
package org.renvano.visor.gui.tabs.data.preload

import com.jidesoft.swing.JideScrollPane
import java.awt.Window
import java.util.UUID
import javax.swing.JPanel
import javax.swing.event._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout._

/**
 * Preload caches dialog.
 */
private final class VisorPreloadCachesDialog(
    nids: Seq[UUID],
    names: Seq[String],
    win: Window
) extends VisorDialog(win) {
    // Both sequences must be non-null and non-empty; the banner below reports their sizes.
    assert(nids != null)
    assert(nids.nonEmpty)
    assert(names != null)
    assert(names.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Preload Caches Dialog</html>")

    private[this] val okLbl = VisorStyledLabel("")

    private[this] val errLbl = VisorStyledLabel("")

    private[this] val unsupLbl = VisorStyledLabel("")

    private[this] val pendingLbl = VisorStyledLabel("")

    private[this] val mdl = new VisorPreloadCachesTableModel(nids, names)

    /**
     * Updates labels.
     */
    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)

        errLbl.setNumberTitled("Failed:", mdl.failedCount)

        unsupLbl.setNumberTitled("Unsupported:", mdl.unsupportedCount)

        pendingLbl.setNumberTitled("Pending:", mdl.pendingCount)
    }

    // The first fill, so the counts show before the model sends any event.
    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Started only after the listener is attached, so changes fired as soon as work begins still
    // reach the labels.
    mdl.start()

    private[this] val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)
    // The table is sized to show five rows, and the scroll pane covers the rest.
    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    // Fixed width of 700 pixels; because the dialog is not resizable, this width holds.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,700!]", "[][]10[]")
        .add(new VisorDialogBanner("data_progress", "Preload Caches",
            "Cache Names: {" + names.length + ":b}  Nodes: {" + nids.size + ":b}"), "north")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]15[]push[]5[]15[]5[]")
            .add(okLbl)
            .add(errLbl)
            .add(unsupLbl)
            .add(pendingLbl)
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

    /**
     * The model is stopped first, so it no longer updates while the window is torn down.
     */
    override def close() {
        mdl.stop()

        super.close()
    }
}

object VisorPreloadCachesDialog {
    /**
     * Opens preload caches dialog.
     *
     * @param nids Node IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        // The dialog is created and shown centred over the parent window.
        new VisorPreloadCachesDialog(nids, names, win).centerShow()
    }
}
