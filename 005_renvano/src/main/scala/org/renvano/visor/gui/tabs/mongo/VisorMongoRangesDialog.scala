/*
 * Opens a dialog showing how one collection's ranges spread across nodes, with Totals, Primary and
 * Backup tabs. The constructor builds the three panels, lays them out under a banner with a Close
 * button, and registers for TOPOLOGY updates. Every update refreshes all three panels, and cleanup
 * removes that registration. The companion's openFor creates the dialog and shows it centred.
 */
package org.renvano.visor.gui.tabs.mongo

import java.awt.Window

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.common.{VisorButton, VisorDialogBanner, VisorDialog}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.JTabbedPane

/**
 * Ranges dialog.
 *
 * @param collection Collection name.
 * @param win Parent window.
 */
class VisorMongoRangesDialog(collection: String, win: Window) extends VisorDialog(win) {
    assert(collection != null)

    /** Totals panel. */
    private[this] val totalsPnl = new VisorMongoRangesTotalsPanel(collection)

    /** Primary panel. */
    private[this] val primaryPnl = new VisorMongoRangesPanel(collection, primary = true)

    /** Backups panel. */
    private[this] val backupsPnl = new VisorMongoRangesPanel(collection, primary = false)

    /** Tabpane. */
    private[this] val tabPane = new JTabbedPane()

    // Uses one filling column; the banner is docked north, the tab pane takes the growing row, and
    // the Close button sits 10 pixels below at its preferred width.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner(
            "mongodb_config",
            "Ranges Distribution By Nodes",
            "Ranges For MongoDB Accelerator Collection: " + collection
        ), "north")
        .add(tabPane)
        .add(VisorButton(closeAct), "w pref!, center")

    // Adds tabs.
    tabPane.addTab("Totals", totalsPnl)
    tabPane.addTab("Primary", primaryPnl)
    tabPane.addTab("Backup", backupsPnl)

    // Enter and Escape both close the dialog, just as the button does.
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Setting both preferred and minimum size to 750x450 stops the dialog from shrinking below its
     * initial size.
     */
    val dim = new java.awt.Dimension(750, 450)
    
    setPreferredSize(dim)
    setMinimumSize(dim)

    // Both registration and the first refresh come after the panel vals are assigned, because
    // refresh reads them and they would be null earlier in the constructor.
    VisorGuiModel.cindy.register(this, TOPOLOGY, _ => refresh())

    // Initialize data.
    refresh()

    /**
     * Refreshes this dialog's data.
     */
    private[this] def refresh() {
        // The three panels refresh one after another on the same call.
        totalsPnl.refresh()
        primaryPnl.refresh()
        backupsPnl.refresh()
    }

    /**
     * Cleans up resources.
     */
    override def cleanup() {
        // Drops the constructor's registration so topology changes stop refreshing this dialog's
        // panels.
        VisorGuiModel.cindy.unregister(this)
    }
}

object VisorMongoRangesDialog {
    /**
     * Shows Mongo ranges dialog for given collection.
     *
     * @param collection Collection name to open Mongo ranges dialog for.
     * @param win Parent window.
     */
    def openFor(collection: String, win: Window) {
        // Each call builds a new dialog with its own registration, so repeated calls open separate
        // windows.
        new VisorMongoRangesDialog(collection, win).centerShow()
    }
}
