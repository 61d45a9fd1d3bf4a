package org.renvano.visor.gui.tabs.mongo

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.{VisorButton, VisorDialog}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Visor GUI
 *
 * ==Usage==
 * To open this dialog use ``VisorMongoConfigurationDialog.openFor()`` method.
 *
 * @param nid Node ID.
 * @param win Parent window.
 */
class VisorMongoConfigurationDialog(nid: Option[UUID], win: Window) extends VisorDialog(win) {
    // Single column: the banner docks north, the configuration panel takes the growing row and the
    // close button sits centred at its preferred width below.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        add(new VisorDialogBanner("mongodb_info", "MongoDB Accelerator Configuration", "Accelerator Properties"), "north").
        add(new VisorMongoConfigurationPanel(nid)).
        add(VisorButton(closeAct), "w pref!, center")

    // Default and ESCAPE buttons.
    setDefaultAction(closeAct, focused = false)
    // The close action answers both Enter and Escape.
    setEscAction(closeAct)

    notResizable(450, 500)
}

object VisorMongoConfigurationDialog {
    /**
     * Opens configuration dialog.
     */
    def openFor(nid: Option[UUID], win: Window) {
        new VisorMongoConfigurationDialog(nid, win).centerShow()
    }
}
