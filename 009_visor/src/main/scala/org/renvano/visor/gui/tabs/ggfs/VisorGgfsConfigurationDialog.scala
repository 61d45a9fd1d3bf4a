/*
 * Shows one GGFS instance's configuration in a dialog: a banner naming the instance, a
 * configuration panel for the given name and optional node, and a close button. The companion's
 * openFor builds the dialog and centres it.
 */
package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.common.{VisorDialogBanner, VisorDialog, VisorButton}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import java.awt.{Dimension, Window}
import java.util.UUID

object VisorGgfsConfigurationDialog {
    /**
     * Opens GGFS configuration dialog.
     *
     * @param ggfs GGFS name to show configuration for.
     * @param nid Optional node ID.
     * @param win Parent window.
     */
    def openFor(ggfs: String, nid: Option[UUID], win: Window) {
        new VisorGgfsConfigurationDialog(ggfs, nid, win).centerShow()
    }
}

/**
 * GGFS configuration dialog.
 *
 * @param ggfsName GGFS name to show configuration for.
 * @param nid Optional node ID.
 * @param win Parent window.
 */
class VisorGgfsConfigurationDialog(ggfsName: String, nid: Option[UUID], win: Window) extends VisorDialog(win) {
    // A null name is rejected before the banner text and the panel are built from it.
    assert(ggfsName != null)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner("environment_information", "GGFS Configuration",
            "GGFS Instance: {" + ggfsName + ":b}"), "north")
        .add(new VisorGgfsConfigurationPanel(ggfsName, nid))
        .add(VisorButton(closeAct), "w pref!, center")

    // The close action serves as both the default and the escape action, and the dialog never
    // shrinks below 450 by 500.
    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setPreferredSize(new Dimension(450, 500))
    setMinimumSize(new Dimension(450, 500))
}
