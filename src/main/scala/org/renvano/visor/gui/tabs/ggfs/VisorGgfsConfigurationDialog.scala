package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.{VisorButton, VisorDialog}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * GGFS configuration dialog.
 *
 * @param ggfsName GGFS name.
 * @param nid Optional Node ID.
 * @param win Parent window.
 */
private class VisorGgfsConfigurationDialog(ggfsName: String, nid: Option[UUID], win: Window)
    extends VisorDialog(win) {
    assert(ggfsName != null)

    closeAct.setTooltip(<html><b>Closes</b> GGFS Configuration Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        addBanner("environment_information", "GGFS Configuration", "GGFS Instance: {" + ggfsName + ":b}").
        add(new VisorGgfsConfigurationPanel(ggfsName, nid)).
        add(VisorButton(closeAct), "w pref!, center")

    this setDefaultAction(closeAct, false)
    this setEscAction(closeAct)

    this notResizable(450, 500)
}

/**
 * GGFS configuration open dialog.
 */
object VisorGgfsConfigurationDialog {
    /**
     * Opens GGFS configuration dialog.
     *
     * @param ggfs GGFS name.
     * @param nid Optional Node ID.
     * @param win Parent window.
     */
    def openFor(ggfs: String, nid: Option[UUID], win: Window) {
        new VisorGgfsConfigurationDialog(ggfs, nid, win).centerShow()
    }
}
