package org.renvano.visor.gui.tabs.ggfs

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * GGFS configuration dialog.
 */
private class VisorGgfsConfigurationDialog(
    ggfsName: String,
    nid: Option[UUID],
    win: Window) extends VisorDialog(win) {
    // The name is concatenated into the banner text, so it must be non-null.
    assert(ggfsName != null)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner("environment_information", "GGFS Configuration",
            "GGFS Instance: {" + ggfsName + ":b}"), "north")
        .add(new VisorGgfsConfigurationPanel(ggfsName, nid))
        .add(VisorButton(closeAct), "w pref!, center")

    // Close is the dialog's default action and is also bound to Escape.
    setDefaultAction(closeAct, focused = false)
    setEscAction(closeAct)

    // The dialog keeps a fixed 450 by 500 size.
    notResizable(450, 500)
}

/**
 * Companion object that does initialization of the dialog.
 */
object VisorGgfsConfigurationDialog {
    /**
     * Open GGFS configuration dialog.
     * 
     * @param ggfs GGFS name.
     * @param nid Optional node ID to select.
     * @param win Parent window.
     */
    def openFor(ggfs: String, nid: Option[UUID], win: Window) {
        new VisorGgfsConfigurationDialog(ggfs, nid, win) centerShow()
    }
}
