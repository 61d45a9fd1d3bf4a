/*
 * Builds a fixed 750 by 500 dialog for one collection with three tabs: totals, primary ranges and
 * backup ranges, each a panel made for that collection. The dialog registers with the model so
 * that every topology update refreshes all three panels, refreshes once at construction, and
 * unregisters in cleanup.
 */
package org.renvano.visor.gui.tabs.mongo

import javax.swing._
import java.awt.Window

import org.renvano.visor.gui.common.{VisorDialog, VisorDialogBanner, VisorButton}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Ranges of given collection.
 */
class VisorMongoRangesDialog(collection: String, win: Window) extends VisorDialog(win) {
    // A null collection name stops construction here, before any panel is built.
    assert(collection != null)

    private[this] val totalsPnl = new VisorMongoRangesTotalsPanel(collection)
    private[this] val primaryPnl = new VisorMongoRangesPanel(collection, primary = true)
    private[this] val backupsPnl = new VisorMongoRangesPanel(collection, primary = false)
    private[this] val tabPane = new JTabbedPane()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        add(new VisorDialogBanner("mongodb_config", "Ranges Distribution By Nodes",
            "Ranges For MongoDB Accelerator Collection: " + collection), "north").
        add(tabPane).
        add(VisorButton(closeAct), "w pref!, center")

    tabPane.addTab("Totals", totalsPnl)
    tabPane.addTab("Primary", primaryPnl)
    tabPane.addTab("Backup", backupsPnl)

    setDefaultAction(closeAct, focused = false)
    setEscAction(closeAct)
    notResizable(750, 500)

    /** Refreshes all tabs. */
    private[this] def refresh() {
        totalsPnl.refresh()
        primaryPnl.refresh()
        backupsPnl.refresh()
    }

    /**
     * Register with model.
     */
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => refresh())

    // Fills the tabs at once instead of leaving them empty until the first topology update
    // arrives.
    refresh()

    /**
     * Ends the topology refreshes registered above.
     */
    override def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }
}

/**
 * Companion object with initialization.
 */
object VisorMongoRangesDialog extends Serializable {
    /**
     * Opens ranges dialog.
     *
     * @param collection Collection name.
     * @param win Parent window.
     */
    def openFor(collection: String, win: Window) {
        // Each call builds and shows a new dialog; an open one is not reused.
        new VisorMongoRangesDialog(collection, win).centerShow()
    }
}
