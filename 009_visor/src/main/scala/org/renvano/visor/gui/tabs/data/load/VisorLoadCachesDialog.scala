/*
 * Runs a cache load on the given nodes and shows its progress as per-row status plus Succeeded,
 * Failed and Pending counters. The counters are refreshed on every table model event. Loading
 * starts while the dialog is being built, and close stops the model before the window is closed.
 * openFor first asks for the TTL and values through a parameters dialog, and opens this dialog
 * only if that one was not cancelled.
 */
package org.renvano.visor.gui.tabs.data.load

import com.jidesoft.swing.JideScrollPane
import java.awt.Window
import java.util.UUID
import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing.JPanel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Caches load dialog.
 */
private final class VisorLoadCachesDialog(
    nids: Seq[UUID],
    names: Seq[String],
    ttl: Long,
    values: Array[Any],
    win: Window
) extends VisorDialog(win) {
    // At least one node ID and one cache name are required; the banner and the model rely on
    // these.
    assert(nids != null)
    assert(nids.nonEmpty)
    assert(names != null)
    assert(names.nonEmpty)

    /**
     * The labels start empty and get their text only from updateLabels.
     */
    private[this] val okLbl = VisorStyledLabel("")
    private[this] val errLbl = VisorStyledLabel("")
    private[this] val pendingLbl = VisorStyledLabel("")

    private[this] val mdl = new VisorLoadCachesTableModel(nids, names)

    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount())
        errLbl.setNumberTitled("Failed:", mdl.failedCount())
        pendingLbl.setNumberTitled("Pending:", mdl.pendingCount())
    }

    // Called once here so the counters show before any model event.
    updateLabels()

    // The listener is added before mdl.start, so no change caused by starting the load is missed.
    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) { updateLabels() }
    })

    // Start loading.
    mdl.start(ttl, values)

    private[this] val tbl = new VisorTable(mdl, debug = true)

    tbl.setFocusable(false)
    // The viewport is sized to about five rows.
    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 700!]", "[][]10[]").
        add(new VisorDialogBanner("data_into", "Load Caches",
            "Cache Names: {" + names.length + ":b}  Nodes: {" + mdl.nids.size + ":b}"), "north").
        add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]15[]push[]5[]15[]5[]").
            add(okLbl).
            add(errLbl).
            add(pendingLbl).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container).
        add(new JideScrollPane(tbl)).
        add(VisorButton(closeAct), "w pref!, center")

    // The dialog is not resizable, which matches the fixed 700-pixel column set in the layout.
    setResizable(false)
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * mdl.stop runs before super.close so the load ends together with the dialog.
     */
    override def close() {
        mdl.stop()

        super.close()
    }
}

/**
 * Companion object that does initialization of the dialog.
 */
object VisorLoadCachesDialog {
    /**
     * Opens load caches dialog.
     *
     * @param nids Nodes IDs on which cache load task is executed.
     * @param names Cache names.
     * @param win Owner window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        // The parameters dialog gets the number of cache names and returns the TTL and values as a
        // pair.
        val (ttl, values) = new VisorLoadCachesParamsDialog(names.size, win).showAndChooseParams()

        // TTL of -1 means that the parameters dialog was cancelled.
        if (ttl != -1)
            // The TTL is multiplied by 1000 before it is passed on, so 60 becomes 60000.
            new VisorLoadCachesDialog(nids, names, ttl * 1000, values, win).centerShow()
    }
}
